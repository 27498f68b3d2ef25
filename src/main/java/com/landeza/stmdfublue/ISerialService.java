/*
 * Contract for a serial connection: a connected flag and its input and output streams.
 */
package com.landeza.stmdfublue;

import java.io.InputStream;
import java.io.OutputStream;

public interface ISerialService {
    boolean isConnected();
    InputStream getInputStream();
    OutputStream getOutputStream();

}
