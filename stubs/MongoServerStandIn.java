/*
 * Stand-in for the MongoDB server that holds SIA's configuration; no MongoDB server package is
 * served here. It hands on to de.bwaldvogel:mongo-java-server 1.41.0 (memory backend), which still
 * answers the legacy wire messages of the 2.x driver: it binds it on a loopback host:port, loads the
 * documents of a JSON file (an array) into sia_db.sia_collection and serves until it is stopped.
 * Run it with the project's test class path:
 *
 *     java -cp <class path> stubs/MongoServerStandIn.java 127.0.0.1:27217 example/config.json
 */
import com.mongodb.BasicDBList;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MongoServerStandIn {

    public static void main(String[] args) throws Exception {
        String host = args[0].split(":")[0];
        int port = Integer.parseInt(args[0].split(":")[1]);
        new MongoServer(new MemoryBackend()).bind(host, port);
        MongoClient client = new MongoClient(host, port);
        DBCollection collection = client.getDB("sia_db").getCollection("sia_collection");
        String json = new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8");
        for (Object document : (BasicDBList) JSON.parse(json)) {
            collection.insert((DBObject) document);
        }
        client.close();
        System.out.println("MongoServerStandIn ready on " + args[0]);
        Thread.currentThread().join();
    }
}
