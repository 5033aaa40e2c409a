package com.misaria.mukip.molecule

/**
 * Shape of a molecule, which sets its rotational degrees of freedom (0, 2 or 3).
 */
enum class MoleculeGeometry {
    /**
     * Point has 0 rotational degrees of freedom, Linear 2 and Nonlinear 3.
     */
    Point, Linear, Nonlinear
}
