/*
 * Declares a graph over vertex type V: adding and removing vertices and Edge objects with boolean
 * results, and queries for neighbours, vertices, edges and counts; addEdge may throw a checked
 * Exception.
 */
package com.zoho.za.ueba.common.api.graph;

import java.util.Collection;
import java.util.Set;

public interface Graph<V> {


	public boolean addVertex(V v);
	public boolean addVertices(Collection<V> v);
	public boolean removeVertex(V v);


	public boolean addEdge(Edge<V> edge) throws Exception;
	public boolean removeEdge(Edge<V> edge);

	public Set<V> getAdjacentVertices(V v);
	public Set<V> getVertices();
	public Set<Edge<V>> getEdges(V vertex);
	public Set<Edge<V>> getEdges();
	
	public int verticesCount();
	public int adjacentVerticesCount(V v);
}
