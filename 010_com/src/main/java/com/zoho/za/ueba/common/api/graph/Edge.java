/*
 * Holds an ordered pair of vertices and an untyped weight, which is 1 when none is given; equality
 * and hashing ignore the weight.
 */
package com.zoho.za.ueba.common.api.graph;

public class Edge<V> {

	private static final Integer DEFAULT_WEIGHT = 1;

	private V vertex1;
	private V vertex2;
	private Object weight;

	public Edge(V vertex1, V vertex2) {
		this.vertex1 = vertex1;
		this.vertex2 = vertex2;
		this.weight = DEFAULT_WEIGHT;
	}

	public Edge(V vertex1, V vertex2, Object weight) {
		this.vertex1 = vertex1;
		this.vertex2 = vertex2;
		this.weight = weight;
	}

	public V getVertex1() {
		return vertex1;
	}

	public V getVertex2() {
		return vertex2;
	}

	public Object getWeight() {
		return weight;
	}

	/**
	 * Vertex order matters: (a,b) equals (a,b,5) but not (b,a).
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object object) {
		return  object instanceof Edge &&
				((Edge) object).getVertex1().equals(vertex1) &&
				((Edge) object).getVertex2().equals(vertex2);
	}

	/**
	 * Adds the two vertex hashes, null counting as 0, so (a,b) and (b,a) share a hash while
	 * staying unequal.
	 */
	@Override
	public int hashCode() {
		int hashCode = vertex1 == null ? 0 : vertex1.hashCode();
		hashCode += vertex2 == null ? 0 : vertex2.hashCode();
		return hashCode;
	}

}
