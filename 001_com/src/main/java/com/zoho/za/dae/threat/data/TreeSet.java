/*
 * Named element sets: add, remove, drop a whole set, membership, removal hook.
 */
package com.zoho.za.dae.threat.data;

interface TreeSet<E> {
    void add(String treeName, E element);
    void removeS(String treeName, E element);
    void removeSTree(String treeName);
    void onRemove();
    boolean contains(String treeName, E element);
}
