/*
 * Declares a callback interface that receives log lines as strings.
 */
package com.landeza.stmdfublue;

public class CLogger {
    public interface IOnLogStr {
        public void onLogStr(String str);
    }
}
