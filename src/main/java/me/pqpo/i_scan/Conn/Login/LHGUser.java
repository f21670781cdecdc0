/*
 * Holds one user's DisplayName, EmplID and PKey inside the nested UserInfo under the LHG field.
 */
package me.pqpo.i_scan.Conn.Login;

public class LHGUser {
    public UserInfo LHG;

    public class UserInfo {
        public String DisplayName;
        public String EmplID;
        public String PKey;
    }
}
