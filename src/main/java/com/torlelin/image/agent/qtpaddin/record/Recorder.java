package com.torlelin.image.agent.qtpaddin.record;

import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift service of the recording server: record(devicePath, targetDescription, op, parameters)
 * records one step and answers whether it was recorded.
 */
public class Recorder {

	public static class Client extends TServiceClient {

		public Client(TProtocol prot) {
			super(prot);
		}

		public boolean record(List<String> devicePath, String targetDescription, String op, List<Arg> parameters) throws TException {
			oprot_.writeMessageBegin(new TMessage("record", TMessageType.CALL, 0));
			oprot_.writeStructBegin(new TStruct("record_args"));
			oprot_.writeFieldBegin(new TField("devicePath", TType.LIST, (short) 1));
			oprot_.writeListBegin(new TList(TType.STRING, devicePath.size()));
			for (String s : devicePath) {
				oprot_.writeString(s);
			}
			oprot_.writeListEnd();
			oprot_.writeFieldEnd();
			oprot_.writeFieldBegin(new TField("targetDescription", TType.STRING, (short) 2));
			oprot_.writeString(targetDescription);
			oprot_.writeFieldEnd();
			oprot_.writeFieldBegin(new TField("op", TType.STRING, (short) 3));
			oprot_.writeString(op);
			oprot_.writeFieldEnd();
			oprot_.writeFieldBegin(new TField("parameters", TType.LIST, (short) 4));
			oprot_.writeListBegin(new TList(TType.STRUCT, parameters.size()));
			for (Arg a : parameters) {
				a.write(oprot_);
			}
			oprot_.writeListEnd();
			oprot_.writeFieldEnd();
			oprot_.writeFieldStop();
			oprot_.writeStructEnd();
			oprot_.writeMessageEnd();
			oprot_.getTransport().flush();

			TMessage msg = iprot_.readMessageBegin();
			if (msg.type == TMessageType.EXCEPTION) {
				TApplicationException x = new TApplicationException();
				x.read(iprot_);
				iprot_.readMessageEnd();
				throw x;
			}
			Boolean success = null;
			iprot_.readStructBegin();
			while (true) {
				TField field = iprot_.readFieldBegin();
				if (field.type == TType.STOP) {
					break;
				}
				if (field.id == 0 && field.type == TType.BOOL) {
					success = iprot_.readBool();
				} else {
					TProtocolUtil.skip(iprot_, field.type);
				}
				iprot_.readFieldEnd();
			}
			iprot_.readStructEnd();
			iprot_.readMessageEnd();
			if (success == null) {
				throw new TApplicationException(TApplicationException.MISSING_RESULT, "record failed: unknown result");
			}
			return success;
		}
	}
}
