package com.torlelin.image.agent.qtpaddin;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * Represent Micclass: MButton, a button of a native application (its functions are those of
 * MObject).
 */
@Component
public class MButton extends MObject {

	public MButton(Collection<Property> descriptionProperties,
			Collection<Property> logicalProperties, String className,
			ObjectID foundBy, ObjectID.InitSource initSource) {
		super(descriptionProperties, logicalProperties, className, foundBy,
				initSource);
	}
}
