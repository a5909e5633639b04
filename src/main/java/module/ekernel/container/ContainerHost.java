package module.ekernel.container;

/**
 * The MIDlet side of the engine: what hosts the game's Container (BaseMidlet). The controller
 * receives it on creation.
 */
public interface ContainerHost {
}
