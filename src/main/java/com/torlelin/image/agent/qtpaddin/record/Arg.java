package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Argument of a recorded step, sent to the recording server over Thrift as a union of a boolean
 * (field 1), an integer (field 2) or a string (field 3).
 */
public class Arg {
	private static final TStruct STRUCT = new TStruct("Arg");

	private final short fieldId;
	private final Object value;

	private Arg(short fieldId, Object value) {
		this.fieldId = fieldId;
		this.value = value;
	}

	public static Arg b(boolean value) {
		return new Arg((short) 1, value);
	}

	public static Arg i(int value) {
		return new Arg((short) 2, value);
	}

	public static Arg s(String value) {
		return new Arg((short) 3, value);
	}

	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(STRUCT);
		switch (fieldId) {
		case 1:
			oprot.writeFieldBegin(new TField("b", TType.BOOL, fieldId));
			oprot.writeBool((Boolean) value);
			break;
		case 2:
			oprot.writeFieldBegin(new TField("i", TType.I32, fieldId));
			oprot.writeI32((Integer) value);
			break;
		default:
			oprot.writeFieldBegin(new TField("s", TType.STRING, fieldId));
			oprot.writeString((String) value);
		}
		oprot.writeFieldEnd();
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	@Override
	public String toString() {
		return "Arg(" + value + ")";
	}
}
