/*
 * Builds the network settings from a YAML file. The constructor turns the admin's key and
 * certificate files into an SDK User, then walks the /peers, /orderers and /channels arrays by
 * index. Relative file paths in the YAML are resolved against the folder holding the YAML file.
 * The constructor is private, so getConfigFromFile is the only way in; it also settles the SDK
 * configuration property before parsing. The getters hand out the internal lists themselves, so a
 * caller that changes them changes this config.
 */
package com.fenrinex.fabric;

import com.fenrinex.YamlConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;
import org.hyperledger.fabric.sdk.identity.X509Enrollment;
import org.hyperledger.fabric.sdk.security.CryptoPrimitives;

/**
 * Network configuration read from YAML: the organization, its admin, peers, orderers and channels.
 * Each setting may be overridden by an environment variable of the same name (see {@link YamlConfig}).
 */
public class FabricConfig {

    /**
     * Name and endpoint of one peer or orderer. readNodes asks for each field with a null default,
     * so either can be null when its key is absent.
     */
    public static class Node {
        public final String name;
        public final String url;

        Node(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * One chaincode to install and instantiate. The constructor of FabricConfig defaults version
     * to 1.0 and language to JAVA. Configurator passes language to
     * TransactionRequest.Type.valueOf, so it must spell a constant of that enum exactly.
     */
    public static class Chaincode {
        public final String name;
        public final String version;
        public final String language;
        public final File path;

        Chaincode(String name, String version, String language, File path) {
            this.name = name;
            this.version = version;
            this.language = language;
            this.path = path;
        }
    }

    /**
     * txFile is the channel creation transaction that Configurator sends to the orderer.
     * chaincodes starts empty and is filled after construction while the channel's YAML entry is
     * read.
     */
    public static class ChannelConfig {
        public final String name;
        public final File txFile;
        public final List<Chaincode> chaincodes = new ArrayList<>();

        ChannelConfig(String name, File txFile) {
            this.name = name;
            this.txFile = txFile;
        }
    }

    /**
     * The Fabric SDK reads its settings file from this system property; getConfigFromFile only
     * fills it when nothing has set it before.
     */
    private static final String SDK_CONFIGURATION = "org.hyperledger.fabric.sdk.configuration";

    private final User admin;
    private final List<Node> peers = new ArrayList<>();
    private final List<Node> orderers = new ArrayList<>();
    private final List<ChannelConfig> channels = new ArrayList<>();

    /**
     * mspId has no default, so a YAML without it gives an admin whose MSP id is null.
     * adminPrivateKey and adminCertificate also default to null; resolve then returns null, and
     * toPath throws a NullPointerException, which getConfigFromFile wraps in an IOException.
     */
    private FabricConfig(YamlConfig yaml, File baseDir) throws Exception {
        String mspId = yaml.getValue(String.class, "mspId", null);
        String adminName = yaml.getValue(String.class, "adminName", "admin");
        // The key file's bytes are parsed by the SDK's CryptoPrimitives. The certificate is kept
        // as text, decoded with the platform default charset, because X509Enrollment takes it as a
        // String.
        PrivateKey key = new CryptoPrimitives().bytesToPrivateKey(
                Files.readAllBytes(resolve(baseDir, yaml.getValue(String.class, "adminPrivateKey", null)).toPath()));
        String cert = new String(Files.readAllBytes(
                resolve(baseDir, yaml.getValue(String.class, "adminCertificate", null)).toPath()));
        admin = new AdminUser(adminName, mspId, new X509Enrollment(key, cert));

        readNodes(yaml, "/peers", peers);
        readNodes(yaml, "/orderers", orderers);
        for (int j = 0; j < yaml.getRoot().at("/channels").size(); j++) {
            // Entries are addressed by index paths, e.g. the second chaincode of the first channel
            // is read from /channels/0/chaincodes/1/name.
            String p = "/channels/" + j;
            ChannelConfig channel = new ChannelConfig(yaml.getValue(String.class, p + "/name", null),
                    resolve(baseDir, yaml.getValue(String.class, p + "/txFile", null)));
            for (int k = 0; k < yaml.getRoot().at(p + "/chaincodes").size(); k++) {
                String c = p + "/chaincodes/" + k;
                channel.chaincodes.add(new Chaincode(
                        yaml.getValue(String.class, c + "/name", null),
                        yaml.getValue(String.class, c + "/version", "1.0"),
                        yaml.getValue(String.class, c + "/language", "JAVA"),
                        resolve(baseDir, yaml.getValue(String.class, c + "/path", null))));
            }
            channels.add(channel);
        }
    }

    /**
     * Appends one Node per array element, in YAML order. For example, /peers with two entries
     * reads /peers/0/name and /peers/0/url, then /peers/1/name and /peers/1/url. The list is
     * appended to, never cleared.
     */
    private static void readNodes(YamlConfig yaml, String path, List<Node> nodes) {
        for (int j = 0; j < yaml.getRoot().at(path).size(); j++) {
            nodes.add(new Node(yaml.getValue(String.class, path + "/" + j + "/name", null),
                    yaml.getValue(String.class, path + "/" + j + "/url", null)));
        }
    }

    /**
     * A null path stays null. An absolute path is kept as it is, and a relative one hangs off
     * baseDir, e.g. base /net with crypto/admin.key gives /net/crypto/admin.key.
     */
    private static File resolve(File baseDir, String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isAbsolute() ? file : new File(baseDir, path);
    }

    public static FabricConfig getConfigFromFile(String path) throws IOException {
        // The path is made absolute first so getParentFile is not null for a bare name such as
        // network.yaml, which has no parent as given.
        File file = new File(path).getAbsoluteFile();
        // SDK settings come from config.properties beside the network configuration, unless already chosen
        if (System.getProperty(SDK_CONFIGURATION) == null) {
            System.setProperty(SDK_CONFIGURATION, new File(file.getParentFile(), "config.properties").getPath());
        }
        // An IOException from opening or reading the file passes through unchanged. Any other
        // failure while building the config is wrapped in an IOException that names the path.
        try (Reader reader = new FileReader(file)) {
            return new FabricConfig(new YamlConfig(reader), file.getParentFile());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to read network configuration " + path, e);
        }
    }

    public User getAdmin() {
        return admin;
    }

    public List<Node> getPeers() {
        return peers;
    }

    public List<Node> getOrderers() {
        return orderers;
    }

    public List<ChannelConfig> getChannels() {
        return channels;
    }

    /**
     * Fixed identity for the admin. Name, MSP id and enrollment come from the config, roles are an
     * empty set, and account and affiliation are null.
     */
    private static class AdminUser implements User {
        private final String name;
        private final String mspId;
        private final Enrollment enrollment;

        AdminUser(String name, String mspId, Enrollment enrollment) {
            this.name = name;
            this.mspId = mspId;
            this.enrollment = enrollment;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<String> getRoles() {
            return Collections.emptySet();
        }

        @Override
        public String getAccount() {
            return null;
        }

        @Override
        public String getAffiliation() {
            return null;
        }

        @Override
        public Enrollment getEnrollment() {
            return enrollment;
        }

        @Override
        public String getMspId() {
            return mspId;
        }
    }
}
