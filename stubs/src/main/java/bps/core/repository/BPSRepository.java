package bps.core.repository;

/**
 * Stand-in for the host platform: a module repository interface. The platform implements it
 * with a proxy that sends its own methods to the bean named after it with "Impl" appended.
 */
public interface BPSRepository<T> {

    /**
     * The entity with the dotted paths loaded, or null when there is none.
     */
    T getStatefull(Long id, String... paths);
}
