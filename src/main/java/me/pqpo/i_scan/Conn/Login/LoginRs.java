/*
 * Login result holder whose DocumentElement field carries the LHGUser record.
 */
package me.pqpo.i_scan.Conn.Login;

/**
 * 登入回傳的物件
 */

public class LoginRs {
    public LHGUser DocumentElement;

}
