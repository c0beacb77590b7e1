/*
 * Holds a possibly null product id and counts as equal to any BaseProductData that reports the
 * same id.
 */
package com.oblevex.justin.obscured;

public final class ProductData extends BaseProductData {
  public final Integer productId;

  public ProductData(Integer productId) {
    this.productId = productId;
  }

  @Override
  public Integer getProductId() {
    return productId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BaseProductData) {
      BaseProductData that = (BaseProductData) o;
      Integer otherId = that.getProductId();
      // Two null ids are equal; otherwise Integer.equals decides.
      return productId == null ? otherId == null : productId.equals(otherId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null id hashes to 1000003, because 0 XOR 1000003 leaves the constant unchanged.
    return (productId == null ? 0 : productId.hashCode()) ^ 1000003;
  }

  @Override
  public String toString() {
    return "ProductData{productId=" + productId + "}";
  }
}
