/*
 * Implements Graph with hash sets of vertices and edges plus a map from each vertex to the edges
 * touching it. An edge is filed under its first vertex, and in an undirected graph also under its
 * second, so neighbour lookups never scan the whole edge set. addEdge accepts an edge only when
 * both vertices already exist, while the addEdgeWithVertex methods add them first. Removing an
 * edge drops a vertex's map entry once it has no edges left.
 */
package com.zoho.za.ueba.common.api.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphImpl<V> implements Graph<V> {

	private Set<V> vertices;	
	private Set<Edge<V>> edges;
	/**
	 * In a directed graph an edge is stored only under its first vertex, so each set holds
	 * outgoing edges.
	 */
	private Map<V, Set<Edge<V>>> adjList;

	private boolean directed =  false;
	
	/**
	 * Creates an undirected graph
	 */
	public GraphImpl() {
		this.vertices = new HashSet<>();
		this.edges = new HashSet<>();
		this.adjList = new HashMap<>();
	}
	
	public GraphImpl(boolean directed) {
		this.vertices = new HashSet<>();
		this.edges = new HashSet<>();
		this.adjList = new HashMap<>();
		this.directed = directed;
	}
	
	@Override
	public boolean addVertex(V v) {
		boolean found = vertices.contains(v);
		if(!found) {
			vertices.add(v);
		}
		return !found;
	}

	@Override
	public boolean addVertices(Collection<V> v) {
		// True when at least one vertex was new, as Set.addAll reports.
		return this.vertices.addAll(v);
	}
	

	@Override
	public boolean removeVertex(V v) {
		boolean found = vertices.contains(v);
		if(found) {
			vertices.remove(v);
			// Incident edges are gathered into a separate set first because removeEdge changes
			// edges, which would break a stream still reading it.
			Set<Edge<V>> incident = edges.stream()
					.filter(edge -> Objects.equals(edge.getVertex1(), v) || Objects.equals(edge.getVertex2(), v))
					.collect(Collectors.toSet());
			incident.forEach(this::removeEdge);
		}
		return found;		
	}

	@Override
	public boolean addEdge(Edge<V> edge) throws Exception {
		// A duplicate edge returns false before the vertex checks run, and the stored edge keeps
		// its original weight.
		boolean found = edges.contains(edge);
		if(!found) {

			if(!vertices.contains(edge.getVertex1())) {
				throw new Exception("Vertices of Graph does not having vertex1");
			}

			if(!vertices.contains(edge.getVertex2())) {
				throw new Exception("Vertices of Graph does not having vertex2");
			}		

			edges.add(edge);

			adjList.putIfAbsent(edge.getVertex1(), new HashSet<>());	
			adjList.get(edge.getVertex1()).add(edge);
			
			if(!directed) {
				adjList.putIfAbsent(edge.getVertex2(), new HashSet<>());	
				adjList.get(edge.getVertex2()).add(edge);
			}

		}		
		return !found;
	}

	
	/**
	 * Adds any missing endpoint first, so addEdge's vertex checks cannot fail.
	 */
	public boolean addEdgeWithVertex(Edge<V> edge) throws Exception {
		
		addVertex(edge.getVertex1());
		addVertex(edge.getVertex2());
		
		return addEdge(edge);
	}

	public boolean addEdgeWithVertex(V v1, V v2, Object weight) throws Exception {
		return addEdgeWithVertex(new Edge<V>(v1,v2, weight));	
	}
	
	public boolean addEdgeWithVertex(V v1, V v2) throws Exception {
		return addEdgeWithVertex(new Edge<V>(v1,v2));
	}
	
	public boolean addEdge(V v1, V v2, Object weight) throws Exception {
		return addEdge(new Edge<V>(v1,v2, weight));	
	}
	
	public boolean addEdge(V v1, V v2) throws Exception {
		return addEdge(new Edge<V>(v1,v2));
	}
	
	@Override
	public boolean removeEdge(Edge<V> edge) {
		boolean found = edges.contains(edge);
		if(found) {

			edges.remove(edge);

			Set<Edge<V>> v1Edges = adjList.get(edge.getVertex1());
			if(v1Edges != null) {
				v1Edges.remove(edge);

				if(v1Edges.isEmpty()) {
					adjList.remove(edge.getVertex1());	
				}
			}
			if(!directed) {
				Set<Edge<V>> v2Edges = adjList.get(edge.getVertex2());
				if(v2Edges != null) {
					v2Edges.remove(edge);

					if(v2Edges.isEmpty()) {
						adjList.remove(edge.getVertex2());	
					}
				}
			}

		}		
		return found;
	}

	@Override
	public Set<V> getAdjacentVertices(V v) {

		if(directed) {
			return adjList.getOrDefault(v, Collections.emptySet()).stream()
					.map(edge -> edge.getVertex2())
					.collect(Collectors.toSet());
		}

		// Each edge maps to its other endpoint; a self-loop (v,v) yields v itself.
		return adjList.getOrDefault(v, Collections.emptySet()).stream()
				.map(edge -> edge.getVertex1().equals(v)?edge.getVertex2():edge.getVertex1())
				.collect(Collectors.toSet());

	}

	@Override
	public Set<V> getVertices() {
		return Collections.unmodifiableSet(vertices);
	}

	@Override
	public Set<Edge<V>> getEdges(V vertex) {
		// Returns the live set, or null for a vertex with no edges, since removeEdge drops empty
		// entries.
		return adjList.get(vertex);
	}

	@Override
	public Set<Edge<V>> getEdges() {
		return Collections.unmodifiableSet(edges);
	}
	
	@Override
	public int verticesCount() {
		return vertices.size();
	}

	public int edgesCount() {
		return edges.size();
	}

	@Override
	public int adjacentVerticesCount(V v) {
		// Counts stored edges, not distinct neighbours: in an undirected graph with edges (a,b)
		// and (b,a), this gives 2 for a while getAdjacentVertices gives {b}.
		return adjList.getOrDefault(v, new HashSet<>()).size();
	}

	public boolean hasVertex(V v) {
		return vertices.contains(v);
	}

	public V getVertex(V vetex) {
		return optVertex(vetex);
	}

	/**
	 * Returns the stored instance equal to the argument, found by linear scan, or the argument
	 * itself when no vertex matches.
	 */
	public V optVertex(V vertex) {
		for(V v: vertices) {
			if(v.equals(vertex)) {
				return v;
			}
		}
		return vertex;
	}

}
