package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the server's ProductT.productType: 0 is the ordinary product, which the products
 * database gives all products made before animals existed. Don't reorder.
 */
public enum ProductType {
    STANDARD,
    ANIMAL
}
