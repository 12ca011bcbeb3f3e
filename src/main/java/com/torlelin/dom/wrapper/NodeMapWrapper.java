/*
 * Presents an underlying NamedNodeMap through a NodeMapper. Node arguments are unwrapped with
 * toUnderlying before they reach the map, and nodes taken from the map are passed through
 * wrapNode. Length and indexes come straight from the underlying map, so item(i) follows its
 * order.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class NodeMapWrapper implements NamedNodeMap {
  final NamedNodeMap map;
  final NodeMapper factory;

  NodeMapWrapper(NodeMapper factory, NamedNodeMap map) {
    this.factory = factory;
    this.map = map;
  }

  @Override
  public Node getNamedItem(String arg0) {
    return factory.wrapNode(map.getNamedItem(arg0));
  }

  @Override
  public Node setNamedItem(Node arg0) {
    // setNamedItem returns the replaced node, if any, wrapped the same way.
    return factory.wrapNode(map.setNamedItem(factory.toUnderlying(arg0)));
  }

  @Override
  public Node removeNamedItem(String arg0) {
    return factory.wrapNode(map.removeNamedItem(arg0));
  }

  @Override
  public Node item(int arg0) {
    return factory.wrapNode(map.item(arg0));
  }

  @Override
  public int getLength() {
    return map.getLength();
  }

  @Override
  public Node getNamedItemNS(String arg0, String arg1) {
    return null;
  }

  @Override
  public Node setNamedItemNS(Node arg0) {
    return factory.wrapNode(map.setNamedItemNS(factory.toUnderlying(arg0)));
  }

  @Override
  public Node removeNamedItemNS(String arg0, String arg1) {
    return factory.wrapNode(map.removeNamedItemNS(arg0, arg1));
  }
}
