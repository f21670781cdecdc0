/*
 * Carries receiver entries as an ArrayList of ObjectReceiverInfo in the LHG field.
 */
package me.pqpo.i_scan.Conn.ReceiverID;

import java.util.ArrayList;

public class ReceiverResponse {
    /** 接收者的陣列*/
    public ArrayList<ObjectReceiverInfo> LHG;
}
