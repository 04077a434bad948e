package yesman.epicfight.api.model;

/** Stand-in for Epic Fight's skeleton of an animated model, named after its entity. */
public record Armature(String name) {
}
