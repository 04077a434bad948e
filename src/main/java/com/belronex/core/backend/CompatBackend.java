package com.belronex.core.backend;

import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.WeaponMapping;

/**
 * 将 mapping 规则应用到某一个目标运行时的适配器。
 *
 * 该接口只接收 mapping 领域模型（见 {@link com.belronex.core.model}）。
 */
public interface CompatBackend {

    /** Stable backend id. */
    String id();

    /** Whether the target runtime is currently present. */
    boolean isAvailable();

    /** 应用一条 entity 规则。 */
    ApplyResult applyEntity(EntityMapping mapping);

    /** 应用一条 weapon 规则。 */
    ApplyResult applyWeapon(WeaponMapping mapping);
}
