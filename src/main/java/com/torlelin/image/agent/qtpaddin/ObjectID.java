package com.torlelin.image.agent.qtpaddin;

import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identity of a test object handed to the test tool as a string (stringify) and read back from it
 * (parse). Besides the serial that tells objects apart, it carries what is needed to rebuild the
 * object when it is no longer cached: its kind, names, how it was found and its web element id.
 */
public class ObjectID {

	/** Kind of test object the id stands for. */
	public enum IdType {
		MDRIVER, MDEVICE, MAPPLICATION, MCONTAINER, MOBJECT
	}

	/** How the object was found: from a point on the screen or from a description. */
	public enum InitSource {
		FROM_POINT, FROM_DESCRIPTION
	}

	private static final AtomicLong SERIAL = new AtomicLong();

	public final IdType id_type;
	public final String id_name;
	public final String device_name;
	public final InitSource source;
	public final long web_id;
	private final long serial;

	private ObjectID(IdType idType, String idName, String deviceName, InitSource source, long webId) {
		this.id_type = idType;
		this.id_name = idName;
		this.device_name = deviceName;
		this.source = source;
		this.web_id = webId;
		this.serial = SERIAL.incrementAndGet();
	}

	public static Builder getObjectIDBuilder() {
		return new Builder();
	}

	public String stringify() {
		return new Gson().toJson(this);
	}

	public static ObjectID parse(String id) {
		return new Gson().fromJson(id, ObjectID.class);
	}

	public static boolean isObjectID(String id) {
		try {
			ObjectID parsed = parse(id);
			return parsed != null && parsed.id_type != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return stringify();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(serial) * 31 + (id_type == null ? 0 : id_type.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObjectID)) {
			return false;
		}
		ObjectID other = (ObjectID) obj;
		return serial == other.serial && web_id == other.web_id && id_type == other.id_type && source == other.source
				&& (id_name == null ? other.id_name == null : id_name.equals(other.id_name))
				&& (device_name == null ? other.device_name == null : device_name.equals(other.device_name));
	}

	public static class Builder {
		private IdType idType;
		private String idName;
		private String deviceName;
		private InitSource source;
		private long webId = -1;

		public Builder setIdType(IdType idType) {
			this.idType = idType;
			return this;
		}

		public Builder setIdName(String idName) {
			this.idName = idName;
			return this;
		}

		public Builder setDeviceName(String deviceName) {
			this.deviceName = deviceName;
			return this;
		}

		public Builder setInitSource(InitSource source) {
			this.source = source;
			return this;
		}

		public Builder setWebId(long webId) {
			this.webId = webId;
			return this;
		}

		public ObjectID build() {
			return new ObjectID(idType, idName, deviceName, source, webId);
		}
	}
}
