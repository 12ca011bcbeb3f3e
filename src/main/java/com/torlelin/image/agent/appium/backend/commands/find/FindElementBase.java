/*
 * Shared lookup logic for the element-finding commands: the four find methods all delegate to one
 * search that turns a strategy and value into a query for the current context, optionally scoped
 * under a cached parent's xpath. Matches come back as id strings, each wrapped into a one-entry
 * map under the ELEMENT key. Every search reports its outcome to the controller, and failures are
 * logged and rethrown as STAppiumException.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.backend.context.Query;
import com.torlelin.image.agent.appium.backend.context.Selector;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class FindElementBase extends AbstractCommand {

	final static public String ELEMENT_KEY = "ELEMENT";

	protected static String describeFind(String using, String value) {
		return "Find Element By " + using + "='" + value + "'";
	}

	protected Map<String, String> findElement(AppContext context, String using, String value) {
		List<Map<String, String>> elements = search(context, Optional.empty(),using, value, false);
		// Index 0 exists here because search with list false throws when there are no ids.
		return elements.get(0);
	}

	protected Map<String, String> findChildElement(AppContext context, String parentId, String using, String value) {
		List<Map<String, String>> elements = search(context, Optional.of(parentId), using, value, false);
		return elements.get(0);
	}

	protected List<Map<String, String>> findElements(AppContext context, String using, String value) {
		return search(context, Optional.empty(), using, value, true);
	}

	protected List<Map<String, String>> findChildElements(AppContext context, String parentId, String using, String value) {
		return search(context, Optional.of(parentId), using, value, true);
	}

	private List<Map<String, String>> search(AppContext context,  Optional<String> parentId, String using, String value, boolean list) {
		try {
			Selector selector = Selector.of(using, value);
			Query query = context.toQuery(selector);
			String parentXpath = "";
			if (parentId.isPresent()) {
				String id = parentId.get();
				// A parent id not found in the controller's cache fails the whole search with an
				// unknown-error exception before any lookup.
				parentXpath = controller.getById(id).map(CacheEntry::getXpath).orElseThrow(() -> STAppiumException.newUnknownErrorException("parent id='" + id + "' is not exists"));
			}

			Object obj = controller.findElements(context.getSeetestName(), parentXpath, query.name, query.value).get("ids");

			// The cast is unchecked; a value that is not a String array raises ClassCastException,
			// which the generic catch turns into an unknown error.
			String[] ids = (String[]) obj;

			// Only single-element finds treat no match as an error; list finds return an empty
			// list.
			if (!list && (ids == null || ids.length == 0)) {
				throw STAppiumException.newNoSuchElementException(selector);
			}
			controller.setAppiumContextForAll(ids, context);
			controller.report(describeFind(using, value), true);

			return Arrays.stream(ids)
					.map(id -> ImmutableMap.of(ELEMENT_KEY, id))
					.collect(Collectors.toList());

		} catch (STAppiumException ex) {
			controller.report(describeFind(using, value), false);
			_log.error(String.valueOf(ex), ex);
			throw ex;

		} catch (Exception ex) {
			controller.report(describeFind(using, value), false);
			_log.error(String.valueOf(ex), ex);
			throw STAppiumException.newUnknownErrorException("find elements", ex);
		}
	}
}
