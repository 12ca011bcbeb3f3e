/*
 * Describes one element found at a page point, as Gson fills it from the JSON that
 * MAutoLib.elementFromPoint gets back, with its ancestors reached through parent links.
 * toMWebProxy climbs to the topmost ancestor and sets each parent's child link on the way up. It
 * then walks back down through the child links, building one MWebProxy per level, each parented by
 * the object ID of the proxy built before it. Location maps are rewritten in place into device and
 * screen coordinates. Properties go to the description or dynamic set according to the metadata
 * for the element's micclass.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.PropertyMeta;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.javascript.JavaScriptUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class MAutoLib$ElementFromPoint {
    /**
     * Passed to each MWebProxy as its web ID, together with InitSource.FROM_POINT.
     */
    private long ID;
    private MAutoLib$ElementFromPoint parent;
    private String micclass;
    private Map<String, Object> location;
    private Map<String, Object> descProps;
    private Map<String, Object> dynamicProps;
    /**
     * Not set by Gson in the climb; toMWebProxy fills it so the downward walk can retrace the
     * parent chain.
     */
    private MAutoLib$ElementFromPoint child;
    final MAutoLib owner;

    MAutoLib$ElementFromPoint(MAutoLib owner) {
        this.owner = owner;
    }

    public MWebProxy toMWebProxy(JavaScriptUtils jsu, AbstractTestableObject ctxElement) {
        //get top object.
        MAutoLib$ElementFromPoint head = this;
        while (head.parent != null) {
            head.parent.child = head;
            head = head.parent;
        }
        // build proxies from the top object down, each one parented by the previous
        AbstractTestableObject parent = ctxElement;
        do {
            Map<String, AbstractTestableObject.PropertyMeta> propsMeta = AbstractTestableObject.getPropsMeta(head.micclass);
            Set<AbstractTestableObject.Property> combinedProps = new HashSet<>();
            // The order matters: addDevLocation turns left/top/width/height into doc_ and dev_
            // keys, and addAbsLocation reads those dev_ keys to add abs_ values.
            MAutoLib.addDevLocation(head.location, jsu);
            MAutoLib.addAbsLocation(head.location, jsu);
            for (Map.Entry<String, Object> prop : head.dynamicProps.entrySet()) {
                combinedProps.add(new AbstractTestableObject.Property(prop.getKey(), prop.getValue(), head.micclass));
            }
            for (Map.Entry<String, Object> prop : head.descProps.entrySet()) {
                combinedProps.add(new AbstractTestableObject.Property(prop.getKey(), prop.getValue(), head.micclass));
            }
            for (Map.Entry<String, Object> prop : head.location.entrySet()) {
                combinedProps.add(new AbstractTestableObject.Property(prop.getKey(), prop.getValue(), head.micclass));
            }

            Set<AbstractTestableObject.Property> descriptionProps = new HashSet<>();
            Set<AbstractTestableObject.Property> dynamicProps = new HashSet<>();
            for (AbstractTestableObject.Property prop : combinedProps) {
                if (prop.getValue() == null) {
                    continue;
                }
                // A property with no metadata entry, or one not flagged forDescription, becomes
                // dynamic.
                if (propsMeta.containsKey(prop.getName()) && propsMeta.get(prop.getName()).forDescription) {
                    descriptionProps.add(prop);
                } else {
                    dynamicProps.add(prop);
                }
            }
            // parent is null for the top level when ctxElement is null, so that proxy gets no
            // parent ID.
            parent = new MWebProxy(descriptionProps, dynamicProps, jsu.getDevice().getFullName(), parent == null ? null : parent.getObjectID(), InitSource.FROM_POINT, head.ID);

            head = head.child;
        } while (head != null);
        return (MWebProxy) parent;
    }
}
