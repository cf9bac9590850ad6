/*
 * Shared reader helpers: a deep copy of a code object by a Java serialization round trip.
 */
package com.lanbelor.codesystem.reader;

import com.lanbelor.codesystem.model.COB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class BaseReader {

	public static COB cloneMe(COB cob) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cob);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return (COB) in.readObject();
		} catch (Exception e) {
			throw new IllegalStateException("unable to clone COB :" + cob.toStringShort(), e);
		}
	}
}
