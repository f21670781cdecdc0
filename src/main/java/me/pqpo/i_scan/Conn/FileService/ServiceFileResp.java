package me.pqpo.i_scan.Conn.FileService;

import java.util.ArrayList;

/**
 * Json Parser Model,  to map only few (useful)  params when converting.
 */
public class ServiceFileResp {  //Extract useful field only

    public String xmlns;

    public ArrayList<Obj> LHG;

}
