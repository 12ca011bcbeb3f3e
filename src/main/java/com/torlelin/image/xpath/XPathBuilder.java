/*
 * Builds an XPath predicate that describes a target node by walking outward from a start node
 * through its children, siblings and parent. A visited set shared across the recursion keeps each
 * node from being queued twice. A node adds predicates only if its "nesecityLevel" is at least 2.
 * Its own attributes become predicates only when that level is 4 or 5 or the node is the target.
 * Queued neighbours add nested relative paths, and level-5 neighbours are wrapped in not(...). The
 * constructor does all the work, and getXPath only returns the result.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.imagestudio.model.XPathUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class XPathBuilder {

	private static final String PROPERTY_PLACEHOLDER = "PROPERTIES_HERE";
	private static final String CHILD_TEMPLATE = "./*" + PROPERTY_PLACEHOLDER;
	private static final String PRECEDING_SIBLING_TEMPLATE = "./preceding-sibling::*" + PROPERTY_PLACEHOLDER;
	private static final String FOLLOWING_SIBLING_TEMPLATE = "./following-sibling::*" + PROPERTY_PLACEHOLDER;
	private static final String PARENT_TEMPLATE = "./parent::*" + PROPERTY_PLACEHOLDER;
	private static final String NOT_TEMPLATE = "not(" + PROPERTY_PLACEHOLDER + ")";
	private final UiNode target;
	private String xpath;
	private final HashSet<UiNode> visited = new HashSet<>();


	public XPathBuilder( UiNode start, UiNode target ) {

		this.target = target;
		// Marking start first keeps every neighbour path from leading back to it.
		markVisited( start );
		xpath = buildXPath( start );
		
	}
	
	public String getXPath() { return( xpath ); }

	private void markVisited( UiNode node ) { visited.add( node ); }
	
	private String buildXPath( UiNode node ) {

		String xpath = "";
		LinkedList< Pair< String, UiNode > > nodes = new LinkedList<>();
		Set< Pair< String, String > > allXpaths = new HashSet<>();
		
		// Neighbours are marked visited when queued, not when expanded, so a node claimed here is
		// never queued again by a deeper call.
		for (UiNode child : node.getChildren() ) {
			
			if ( !visited.contains( child ) ) {
				String template = CHILD_TEMPLATE;
				if ( "5".equals( child.getPropertyValue( "nesecityLevel" ) ) ) {
					template = NOT_TEMPLATE.replaceAll( PROPERTY_PLACEHOLDER,CHILD_TEMPLATE );
				}
				nodes.add( new ImmutablePair< >( template, child ) );
				markVisited( child );
			}
		}

		if ( node.getParent() != null ) {
			
			boolean isPreceding = true;
			
			for ( UiNode sibling : node.getParent().getChildren() ) {
				
				// An identity comparison splits the siblings: those before node take the
				// preceding-sibling axis, and those after it take following-sibling.
				if ( sibling == node ) {
					
					isPreceding = false;
					
				} else if ( !visited.contains( sibling ) ) {
					
					String template = isPreceding ? PRECEDING_SIBLING_TEMPLATE 
							                      : FOLLOWING_SIBLING_TEMPLATE;
					
					if ( "5".equals(  sibling.getPropertyValue( "nesecityLevel" ) ) ) {
						template = NOT_TEMPLATE.replaceAll( PROPERTY_PLACEHOLDER, 
							isPreceding ? PRECEDING_SIBLING_TEMPLATE : FOLLOWING_SIBLING_TEMPLATE );
					}
					
					nodes.add( new ImmutablePair< >( template, sibling ) );
					markVisited( sibling );
				}
			}
			
			if ( !visited.contains( node.getParent() ) ) {
				
				String template = PARENT_TEMPLATE;
				
				if ( "5".equals( node.getParent().getPropertyValue( "nesecityLevel" ) ) ) {
					template = NOT_TEMPLATE.replaceAll( PROPERTY_PLACEHOLDER, PARENT_TEMPLATE );
				}
				
				nodes.add( new ImmutablePair< >( template, node.getParent() ) );
				
				markVisited( node.getParent() );
			}
		}

		// Throws NumberFormatException on a non-numeric level. A node below level 2, or without
		// the property, returns "", and its queued neighbours stay marked visited without being
		// expanded.
		if ( node.containsProperty( "nesecityLevel" ) 
				&& Integer.parseInt( node.getPropertyValue( "nesecityLevel" ) ) >= 2 ) {
			
			if ( ( node.getPropertyValue( "nesecityLevel" ).equals( "4" ) 
					|| node.getPropertyValue( "nesecityLevel" ).equals( "5" ) ) || node == target ) {

				// this node's own properties become predicates

				List<NodeProperty > collection = new LinkedList<>();
							
				// The level property steers the walk itself, so it is left out of the predicates.
				for ( NodeProperty property : node.getProperties( NameFilter.NONE ) ) {
					
					if ( !"nesecityLevel".contentEquals( property.getType() ) ) {
						collection.add( property );
					}
				}
				
				Iterator< NodeProperty > propertyIt = collection.iterator();
				
				while ( propertyIt.hasNext() ) {
				
					NodeProperty property = propertyIt.next();
					
					String value = WebElementNode.stripIframeSuffix( property, node );
					
					// A property with a value gives "@type=" followed by the concat form of the
					// value. A null value gives just "@type", which tests that the attribute
					// exists. " and " goes between all but the last.
					String expression = "@" + property.getType() 
							            + ( value == null ? "" : "=" 
							            + XPathUtils.generateConcatForXPath( value ) ) 
							            + ( propertyIt.hasNext() ? " and " : "" );
							
					if ( expression.endsWith( "=null" ) ) {
						expression.substring( 0, expression.length() - "=null".length() );
					}
					
					xpath += expression;
					
				}
			}
			
			// build predicates for the adjacent nodes queued above
			
			Pair< String, UiNode > pair;
			
			// Depth-first: each queued neighbour is expanded fully before the next. An empty
			// sub-path is dropped, and the set merges duplicate template/sub-path pairs.
			while ( ( pair = nodes.pollFirst() ) != null ) {

				String subXpath = buildXPath( pair.getRight() );
				
				if ( subXpath != "" ) {
					
					allXpaths.add( new ImmutablePair< >( pair.getLeft(), subXpath ) );
					
				}
			}
			
			xpath = appendPredicates( allXpaths, xpath );
			
			if ( xpath != "" ) {
				
				// Brackets make the result ready to drop into a parent template's placeholder, or
				// to follow a step directly.
				xpath = "[" + xpath + "]";
				
			}
		}
		return( xpath );
	}

	/**
	 * Joins the neighbour predicates with " and ". Their order follows HashSet iteration, not the
	 * order they were queued.
	 */
	private String appendPredicates( Set< Pair< String, String > > allXpaths, String xpath ) {
		
		Iterator< Pair< String, String > > it = allXpaths.iterator();
		
		// The separator goes in only when the node has its own predicates and also at least one
		// neighbour predicate.
		if ( it.hasNext() && xpath != "" ) {
			
			xpath += " and ";
			
		}

		while ( it.hasNext() ) {
			
			Pair< String, String > pair = it.next();
			xpath += pair.getLeft().replace( PROPERTY_PLACEHOLDER, pair.getRight() ) 
					+ ( it.hasNext() ? " and " : "" );
		
		}

		return( xpath );
	}

}
