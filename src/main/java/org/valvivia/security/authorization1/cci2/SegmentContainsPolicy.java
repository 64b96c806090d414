package org.valvivia.security.authorization1.cci2;

import org.oasisopen.cci2.QualifierType;
import org.w3c.cci2.Container;

/**
 * SegmentContainsPolicy interface
 *
 */
public interface SegmentContainsPolicy
{
  /**
   * Policy interface
   *
   * @param <T> the type of the elements contained in this container
   */
  interface Policy<T> extends Container<T> {

    /**
     * Adds a <code>policy</code> to the container.
     *
     * @param idType the qualifier's type
     * @param id     the qualifier to be added
     * @param object the object to be added
     *
     */
    void add(
      QualifierType idType,
      String id,
      T object
      );

    /**
     * Retrieves a <code>policy</code> from the container.
     *
     * @param idType the qualifier's type
     * @param id     the qualifier
     *
     * @return the resulting object or <code>null</code> if the <code>object</code>
     *         could not be found
     *
     */
    T get(
      QualifierType idType,
      String id
      );

    /**
     * Removes a <code>policy</code> from the container.
     *
     * @param idType the qualifier's type
     * @param id     the qualifier
     *
     */
    void remove(
      QualifierType idType,
      String id
      );

  }

}
