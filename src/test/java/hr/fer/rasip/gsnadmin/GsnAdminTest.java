/*
 * Runs each test against a Jetty server on a free port, with a Jersey servlet scanning this
 * package and pointed by the pathToGsnRoot context parameter at a temporary copy of
 * target/gsn-root. The copy is deleted afterwards, so tests may change files freely. Requests go
 * through call, and get additionally demands status 200. Tests check both the responses and the
 * files left on disk. The database tests point conf/gsn.xml at a per-test in-memory H2 database
 * and keep a connection that stop closes.
 */
package hr.fer.rasip.gsnadmin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls the service over HTTP, served by Jersey as web.xml serves it, on a fresh copy of the stand-in installation. */
public class GsnAdminTest
{
    private static final String JSON = "application/json";
    private static final String TEXT = "application/text";
    private Server server;
    private File root;
    private Connection db;

    @Before
    public void start() throws Exception
    {
        // A fresh copy per test keeps posted configs, archive moves and deletions from leaking
        // into other tests; target/gsn-root must exist before the tests run.
        root = Files.createTempDirectory("gsn-root").toFile();
        FileUtils.copyDirectory(new File("target/gsn-root"), root);
        // Port 0 lets the system pick a free port, which call reads back from the connector once
        // the server has started.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // The service finds its installation root through this context parameter.
        context.setInitParameter("pathToGsnRoot", root.getPath());
        context.addServlet(ServletContainer.class, "/webresources/*")
            .setInitParameter("jersey.config.server.provider.packages", "hr.fer.rasip.gsnadmin");
        server.setHandler(context);
        server.start();
    }

    @After
    public void stop() throws Exception
    {
        // The server stops before the root is deleted, so no request can still be touching those
        // files.
        server.stop();
        // Only useDatabase opens db, so tests that skip it leave it null.
        if (db != null)
            db.close();
        FileUtils.deleteDirectory(root);
    }

    private HttpResponse<String> call(String method, String path, String type, String body) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/webresources/" + path));
        // Without a body the builder keeps its default GET, so the method argument only counts for
        // calls that send a body.
        if (body != null)
            request.header("Content-Type", type).method(method, HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String get(String path) throws Exception
    {
        HttpResponse<String> response = call("GET", path, null, null);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private String file(String name) throws Exception
    {
        return FileUtils.readFileToString(new File(root, name), UTF_8);
    }

    @Test
    public void readsConfigurationWithDriverIndex() throws Exception
    {
        // Every value comes back as a string: port "22001", and driver as the index "0" rather
        // than a class name.
        JSONObject config = (JSONObject) new JSONParser().parse(get("config"));
        assertEquals("Stand-in GSN", config.get("name"));
        assertEquals("22001", config.get("port"));
        assertEquals("sa", config.get("user"));
        assertEquals("0", config.get("driver"));
    }

    @Test
    public void changesConfigurationAndMapsEachDriverIndexBack() throws Exception
    {
        // Pairs with indexes by position, following the Driver enum order H2=0, MySql=1,
        // Postgre=2, Oracle=3; for example "2" must write org.postgresql.Driver.
        String[] drivers = {"org.h2.Driver", "org.postgresql.Driver", "oracle.jdbc.driver.OracleDriver", "com.mysql.jdbc.Driver"};
        String[] indexes = {"0", "2", "3", "1"};
        for (int i = 0; i < drivers.length; i++)
        {
            // Each round reads the config left by the previous round, so every index is mapped
            // back from a changed file.
            JSONObject config = (JSONObject) new JSONParser().parse(get("config"));
            config.put("name", "Sensor lab " + i);
            config.put("driver", indexes[i]);
            assertEquals(200, call("POST", "config", JSON, config.toJSONString()).statusCode());
            // The whole object must round-trip, proving that no other field is altered by the
            // write.
            assertEquals(config, new JSONParser().parse(get("config")));
            assertTrue(file("conf/gsn.xml").contains("driver=\"" + drivers[i] + "\""));
            assertTrue(file("conf/gsn.xml").contains("<name>Sensor lab " + i + "</name>"));
        }
    }

    @Test
    public void listsVirtualSensors() throws Exception
    {
        // Only descriptors directly in virtual-sensors are listed, each mapped to itself; the
        // archived Humidity.xml is absent.
        assertEquals("{\"Temperature.xml\":\"Temperature.xml\"}", get("modify"));
    }

    @Test
    public void readsParametersOnlyInsideVirtualSensors() throws Exception
    {
        // Parameters come back in document order, each tagged with its enclosing element, from
        // both addressing and address.
        assertEquals("[{\"parent\":\"addressing\",\"name\":\"geographical\",\"value\":\"Zagreb\"},"
            + "{\"parent\":\"addressing\",\"name\":\"LATITUDE\",\"value\":\"45.80\"},"
            + "{\"parent\":\"address\",\"name\":\"sampling-rate\",\"value\":\"1000\"}]", get("generic?path=Temperature.xml"));
        // A path leaving virtual-sensors must be refused without leaking the body of conf/gsn.xml.
        HttpResponse<String> refused = call("GET", "generic?path=../conf/gsn.xml", null, null);
        assertNotEquals(200, refused.statusCode());
        assertFalse(refused.body().contains("Stand-in GSN"));
    }

    @Test
    public void replacesParameters() throws Exception
    {
        String parameters = "[{\"parent\":\"addressing\",\"name\":\"geographical\",\"value\":\"Pula\"},"
            + "{\"parent\":\"address\",\"name\":\"sampling-rate\",\"value\":\"60\"}]";
        // The post replaces the whole list, so LATITUDE disappears from the read-back instead of
        // being kept.
        assertEquals(204, call("POST", "modify", JSON, "{\"path\":\"Temperature.xml\",\"parameters\":" + parameters + "}").statusCode());
        assertEquals(parameters, get("generic?path=Temperature.xml"));
    }

    @Test
    public void archivesAndRestores() throws Exception
    {
        // The mode is the string "true" to archive and "false" to restore.
        assertEquals(204, call("POST", "archive", JSON, "{\"name\":\"Temperature.xml\",\"mode\":\"true\"}").statusCode());
        // Both sides are parsed because JSON object key order is not fixed.
        assertEquals(new JSONParser().parse("{\"Temperature.xml\":\"Temperature.xml\",\"Humidity.xml\":\"Humidity.xml\"}"),
            new JSONParser().parse(get("archive")));
        assertEquals("{}", get("modify"));
        assertEquals(204, call("POST", "archive", JSON, "{\"name\":\"Temperature.xml\",\"mode\":\"false\"}").statusCode());
        assertEquals("{\"Humidity.xml\":\"Humidity.xml\"}", get("archive"));
        assertEquals("{\"Temperature.xml\":\"Temperature.xml\"}", get("modify"));
    }

    private String uploadWrapper(String sourceQuery) throws Exception
    {
        JSONObject upload = new JSONObject();
        upload.put("fileName", "LightWrapper.java");
        // The class extends AbstractWrapper as real wrapper source does, which the service must
        // accept and compile.
        upload.put("content", "package gsn.wrappers;\nimport gsn.beans.DataField;\n"
            + "public class LightWrapper extends AbstractWrapper {\n"
            + "  public DataField[] getOutputFormat() { return new DataField[] {new DataField(\"lux\", \"double\"), new DataField(\"room\", \"varchar(9)\")}; }\n"
            + "  public String getWrapperName() { return \"light\"; }\n}\n");
        upload.put("sqlWrapperQuery", "select lux, room from wrapper");
        upload.put("sqlSourceQuery", sourceQuery);
        upload.put("parameters", new JSONParser().parse("[{\"parent\":\"addressing\",\"name\":\"room\",\"value\":\"B4\"}]"));
        HttpResponse<String> response = call("POST", "generic", JSON, upload.toJSONString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    public void addsWrapperAndItsSensor() throws Exception
    {
        String descriptor = uploadWrapper("select lux from source");
        // The sensor is named after the uploaded class, and its output fields follow
        // getOutputFormat in order.
        assertTrue(descriptor.contains("<virtual-sensor name=\"LightWrapper\">"));
        assertTrue(descriptor.contains("<address wrapper=\"LightWrapper\"/>"));
        assertTrue(descriptor.contains("<field name=\"lux\" type=\"double\"/><field name=\"room\" type=\"varchar(9)\"/>"));
        assertTrue(descriptor.contains("<query>select lux, room from wrapper</query>"));
        assertTrue(descriptor.contains("<query>select lux from source</query>"));
        assertTrue(new File(root, "src/gsn/wrappers/LightWrapper.java").isFile());
        // The registration is appended as the last line, after a newline.
        assertTrue(file("conf/wrappers.properties").endsWith("\nLightWrapper=gsn.wrappers.LightWrapper"));
        // The descriptor is saved as LightWrapperSensor.xml, carrying the uploaded parameters.
        assertEquals("[{\"parent\":\"addressing\",\"name\":\"room\",\"value\":\"B4\"}]", get("generic?path=LightWrapperSensor.xml"));
    }

    @Test
    public void emptySourceQueryKeepsTheTemplates() throws Exception
    {
        // An empty source query falls back to the template's select * from source.
        assertTrue(uploadWrapper("").contains("<query>select * from source</query>"));
    }

    private void useDatabase(String... tables) throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and naming it
        // after the temporary directory gives each test its own database.
        String url = "jdbc:h2:mem:" + root.getName() + ";DB_CLOSE_DELAY=-1";
        // Every url attribute in gsn.xml is replaced, so the service connects to this same
        // database.
        FileUtils.writeStringToFile(new File(root, "conf/gsn.xml"), file("conf/gsn.xml").replaceAll("url=\"[^\"]*\"", "url=\"" + url + "\""), UTF_8);
        db = DriverManager.getConnection(url, "sa", "");
        for (String table : tables)
            db.createStatement().execute("CREATE TABLE " + table + " (v INT)");
    }

    private boolean tableExists(String name) throws Exception
    {
        // H2 stores unquoted identifiers in upper case, so the lookup upper-cases the name.
        return db.getMetaData().getTables(null, null, name.toUpperCase(), null).next();
    }

    @Test
    public void deleteAndPutModifyDropTableAndDescriptor() throws Exception
    {
        useDatabase("temperature", "humidity");
        // Moving Humidity.xml out of the archive makes it an active sensor for the PUT below.
        FileUtils.moveFileToDirectory(new File(root, "virtual-sensors/archive/Humidity.xml"), new File(root, "virtual-sensors"), false);
        // POST delete and PUT modify both take the bare file name as text and must drop the
        // matching tables and remove the descriptors, which leaves the listing empty.
        assertEquals(204, call("POST", "delete", TEXT, "Temperature.xml").statusCode());
        assertEquals(204, call("PUT", "modify", TEXT, "Humidity.xml").statusCode());
        assertFalse(tableExists("temperature") || tableExists("humidity"));
        assertEquals("{}", get("modify"));
        // Counting sessions checks that the service closed every connection it opened.
        ResultSet sessions = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        sessions.next();
        assertEquals("only the test's own connection is left open", 1, sessions.getInt(1));
    }

    @Test
    public void putModifyDropsNoTableForNameThatIsNoIdentifier() throws Exception
    {
        useDatabase("rain", "snow");
        // A sensor name with a comma and a space must not lead to dropping rain or snow, although
        // the descriptor itself is still deleted.
        FileUtils.writeStringToFile(new File(root, "virtual-sensors/RainSnow.xml"), "<virtual-sensor name=\"Rain, Snow\"/>", UTF_8);
        assertEquals(204, call("PUT", "modify", TEXT, "RainSnow.xml").statusCode());
        assertTrue(tableExists("rain") && tableExists("snow"));
        assertFalse(new File(root, "virtual-sensors/RainSnow.xml").exists());
    }
}
