package bps.module.org.repository;

import bps.module.org.model.Position;

/**
 * Stand-in for the host platform: lookups of positions by code, ignoring case.
 */
public interface PositionsRepository {

    Position findByCode(String code);

    /**
     * The position of this code on the given level (10 tags, 20 roles).
     */
    Position findByCodeAndType(String code, int type);
}
