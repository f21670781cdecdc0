// Stand-in for the company's LHGWS web service (.NET SOAP, LHGWS.asmx), used for running and testing the app.
// Real SQL on an H2 database (schema and seed data: /lhgws.sql) and real files under <dir>/files.
package lhgws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.h2.tools.RunScript;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LHGWS {
    private final Connection db;
    private final Path files;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private LHGWS(File dir) throws Exception {
        Path d = dir.toPath().toAbsolutePath().normalize();
        files = Files.createDirectories(d.resolve("files"));
        db = DriverManager.getConnection("jdbc:h2:" + d.resolve("lhgws")
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;TRACE_LEVEL_FILE=0", "sa", "");
        try (Reader r = new InputStreamReader(LHGWS.class.getResourceAsStream("/lhgws.sql"), UTF_8)) {
            RunScript.execute(db, r); // also sets the session's default schema to dbo
        }
    }

    /** Opens (or creates) the database in dir and listens on every "host:port" address. */
    public static LHGWS start(File dir, String... addresses) throws Exception {
        LHGWS s = new LHGWS(dir);
        try {
            for (String a : addresses) {
                int i = a.lastIndexOf(':');
                HttpServer h = HttpServer.create(new InetSocketAddress(a.substring(0, i), Integer.parseInt(a.substring(i + 1))), 0);
                h.createContext("/", s::handle);
                h.setExecutor(s.pool);
                h.start();
                s.servers.add(h);
            }
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        servers.forEach(h -> h.stop(0));
        servers.clear();
        pool.shutdown();
        synchronized (this) {
            try { db.close(); } catch (SQLException ignored) { }
        }
    }

    /** The server's own JDBC connection (default schema dbo), for tests that inspect the data. */
    public Connection connection() {
        return db;
    }

    /** Usage: LHGWS dataDir [host:port ...]; without addresses, login_server_ip of src/main/res/values/arrays.xml. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: lhgws.LHGWS <data dir> [host:port ...]");
            System.exit(2);
        }
        List<String> addresses = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        if (addresses.isEmpty()) {
            Element res = parser().parse(new File("src/main/res/values/arrays.xml")).getDocumentElement();
            for (Element arr : kids(res))
                if ("login_server_ip".equals(arr.getAttribute("name")))
                    for (Element item : kids(arr)) addresses.add(item.getTextContent().trim());
        }
        LHGWS s = start(new File(args[0]), addresses.toArray(new String[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        for (String a : addresses) System.out.println("LHGWS listening on http://" + a + "/LHGWS/LHGWS.asmx");
    }

    /** H2 table function behind fn_Data_EmployeeLink(): (EmplID, EmplID2, EmplName2 = DisplayName of EmplID2). */
    public static ResultSet employeeLink(Connection c) throws SQLException {
        Statement s = c.createStatement();
        s.closeOnCompletion();
        return s.executeQuery("SELECT l.EmplID, l.EmplID2, e.DisplayName AS EmplName2"
                + " FROM dbo.EmployeeLink l JOIN dbo.Employee e ON e.EmplID = l.EmplID2");
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            if ("GET".equals(x.getRequestMethod())) {
                Path f = stored(x.getRequestURI().getPath());
                if (f == null) send(x, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF_8));
                else send(x, 200, "application/octet-stream", Files.readAllBytes(f));
                return;
            }
            int code = 200;
            String body;
            try {
                Element env = parser().parse(x.getRequestBody()).getDocumentElement();
                Element soapBody = kids(env).stream().filter(e -> "Body".equals(e.getLocalName())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No SOAP Body"));
                Element call = kids(soapBody).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Empty SOAP Body"));
                Map<String, String> p = new HashMap<>();
                for (Element e : kids(call)) p.put(e.getLocalName(), e.getTextContent());
                String m = call.getLocalName();
                String result = call(m, p);
                body = "<" + m + "Response xmlns=\"http://tempuri.org/\"><" + m + "Result>" + result
                        + "</" + m + "Result></" + m + "Response>";
            } catch (Exception e) {
                code = 500;
                body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                        + esc(e.getMessage() != null ? e.getMessage() : e.toString()) + "</faultstring></soap:Fault>";
            }
            send(x, code, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                    + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(UTF_8));
        }
    }

    /** Runs one web method; returns the content of its METHODResult element (XML, already escaped). */
    private synchronized String call(String m, Map<String, String> p) throws Exception {
        switch (m) {
            case "MSQL_SelectData":
                return select(arg(p, "strSQL"));
            case "MSQL_ModifyData":
                try (Statement s = db.createStatement()) {
                    return String.valueOf(s.executeUpdate(arg(p, "strSQL")));
                }
            case "UpdateLastAliveDT":
                return String.valueOf(update("UPDATE Employee SET LastAliveDT = ? WHERE EmplID = ?",
                        Timestamp.valueOf(LocalDateTime.now()), arg(p, "strEmplID")));
            case "OneFileUpload2_M":
                return esc(upload(p));
            case "OneFileDownLoad_M":
                Path f = stored(arg(p, "WebPath"));
                if (f == null) throw new FileNotFoundException("File not found: " + p.get("WebPath"));
                return Base64.getEncoder().encodeToString(Files.readAllBytes(f));
            default:
                throw new IllegalArgumentException("Unknown method: " + m);
        }
    }

    /** The statement's result as a .NET DataSet (schema + diffgram) with one table named LHG. */
    private String select(String sql) throws SQLException {
        StringBuilder cols = new StringBuilder(), rows = new StringBuilder();
        boolean table;
        try (Statement s = db.createStatement()) {
            table = s.execute(sql);
            if (table) try (ResultSet r = s.getResultSet()) {
                ResultSetMetaData md = r.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n + 1], types = new String[n + 1];
                for (int i = 1; i <= n; i++) {
                    names[i] = md.getColumnLabel(i);
                    types[i] = xsType(md.getColumnType(i));
                    cols.append("<xs:element name=\"").append(names[i]).append("\" type=\"xs:").append(types[i])
                            .append("\" minOccurs=\"0\"/>");
                }
                for (int row = 0; r.next(); row++) {
                    rows.append("<LHG diffgr:id=\"LHG").append(row + 1).append("\" msdata:rowOrder=\"").append(row).append("\">");
                    for (int i = 1; i <= n; i++) {
                        Object o = r.getObject(i);
                        if (o == null) continue;
                        String v = o instanceof Boolean ? o.toString() : r.getString(i);
                        if (types[i].equals("dateTime")) v = v.replace(' ', 'T');
                        rows.append('<').append(names[i]).append('>').append(esc(v)).append("</").append(names[i]).append('>');
                    }
                    rows.append("</LHG>");
                }
            }
        }
        return "<xs:schema id=\"DocumentElement\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"><xs:element name=\"DocumentElement\""
                + " msdata:IsDataSet=\"true\" msdata:MainDataTable=\"LHG\" msdata:UseCurrentLocale=\"true\"><xs:complexType>"
                + "<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">"
                + (table ? "<xs:element name=\"LHG\"><xs:complexType><xs:sequence>" + cols
                        + "</xs:sequence></xs:complexType></xs:element>" : "")
                + "</xs:choice></xs:complexType></xs:element></xs:schema>"
                + "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">"
                + (rows.length() > 0 ? "<DocumentElement xmlns=\"\">" + rows + "</DocumentElement>" : "")
                + "</diffgr:diffgram>";
    }

    /** Stores the file under files/WebPath and records it in AttFileInfo; returns the file name. */
    private String upload(Map<String, String> p) throws Exception {
        String dbName = arg(p, "strDBName"), receiver = arg(p, "strReceiverID"), sender = arg(p, "strUUserID"),
                name = arg(p, "fileName");
        LocalDateTime now = LocalDateTime.now();
        String day = now.format(DateTimeFormatter.BASIC_ISO_DATE);
        String web = "/i-Scan_Upload/" + dbName + "/" + receiver + "/" + day + "/" + sender + "/" + name;
        byte[] data = Base64.getMimeDecoder().decode(arg(p, "fs"));
        Path f = files.resolve(web.substring(1));
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        int dot = name.lastIndexOf('.');
        update("INSERT INTO AttFileInfo (PKey, UserID, UpLoadUserID, CCFromID, FileName, FileExt, FileSize, FullPath,"
                        + " WebPath, UploadDate, UploadDateTime, IsBeDown, IsPostBeDel, IsReceBeDel, Statement)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0, NULL)",
                UUID.randomUUID().toString().toUpperCase(), receiver, sender, p.get("strCCFromID"), name,
                dot < 0 ? "" : name.substring(dot), (long) data.length, f.toString(), web, day,
                now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
        return name;
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            return s.executeUpdate();
        }
    }

    /** The stored file for a WebPath, or null if there is none or the path leaves the files folder. */
    private Path stored(String webPath) {
        try {
            Path f = files.resolve(webPath.replaceFirst("^[/\\\\]+", "")).normalize();
            return f.startsWith(files) && Files.isRegularFile(f) ? f : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static String arg(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null) throw new IllegalArgumentException("Missing parameter: " + k);
        return v;
    }

    private static String xsType(int t) {
        switch (t) {
            case Types.BOOLEAN: case Types.BIT: return "boolean";
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "int";
            case Types.BIGINT: return "long";
            case Types.DECIMAL: case Types.NUMERIC: return "decimal";
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return "double";
            case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "dateTime";
            default: return "string";
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static DocumentBuilder parser() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    private static List<Element> kids(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) l.add((Element) c);
        return l;
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }
}
