package galvovan;

import galvovan.logg.LogFileManager;
import galvovan.util.CustomUncaughtExceptionHandler;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.certificates.CertificatePin;
import se.pelrabex.certificates.SSLFactory;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.slas.connector.ClientMode;

public class Main {

    /**
     * A non-identity default transform means the platform scales user space to device pixels, e.g.
     * a scale of 2.0 at 200 %. Only the default screen device is checked.
     */
    public static boolean isHiDPIDisplay() {
        GraphicsConfiguration gfxConfig = GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration();
        AffineTransform transform = gfxConfig.getDefaultTransform();
        return !transform.isIdentity();
    }

    /**
     * Logs one line per frame after a leading newline. If reading the stack is refused, the
     * logged text holds only that newline.
     */
    public static void dumpThreadStack(Thread thread) {
        StringBuilder builder = new StringBuilder().append('\n');
        try {
            for (StackTraceElement element : thread.getStackTrace()) {
                builder.append(element.toString()).append('\n');
            }
        } catch (SecurityException e) {
            // Ignore if the stack trace may not be read.
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, builder.toString());
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // This must be set before the first XPathFactory lookup for the DOM object model, so that
        // Saxon is chosen instead of the JDK default.
        System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom", "net.sf.saxon.xpath.XPathFactoryImpl");
        // This makes JGSS use the native GSS library. It only takes effect if set before JGSS is
        // first used.
        System.setProperty("sun.security.jgss.native", "true");

        AppData appData = new AppData(Application.getVersion());
        // The check runs before logging and global setup, so a second launch only brings the first
        // instance to front and returns.
        boolean singleInstance = SingleInstanceProcess.isSingleAndBringToFront(appData.getLocal().toPath(), true);

        // if more than one instance is detected we bring focus to the other one
        // and terminate this instance.
        if (!singleInstance) {
            return;
        }

        LogFileManager.init();

        // this needs to be done initially
        initExceptionHandling();

        // Setting the trust store is opt-out. Any value other than "true" (case-insensitive) skips
        // it.
        if (Application.WINDOWS) {
            String enableTrustStore = System.getProperty("se.pelrabex.enableTrustStore", "true");
            if ("true".equalsIgnoreCase(enableTrustStore)) {
                //enable the windows trust store
                Logger.getLogger(Main.class.getName()).info("Setting javax.net.ssl.trustStoreType=WINDOWS-ROOT");
                try {
                    // Probe the provider first so the property never names a key store type that
                    // cannot be loaded. A missing type would break every default TLS context.
                    KeyStore.getInstance("Windows-ROOT");
                    System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
                }
            } else {
                Logger.getLogger(Main.class.getName()).info("Skipping javax.net.ssl.trustStoreType, se.pelrabex.enableTrustStore is false");
            }
        }

        // Allow fetching missing issuer certificates via the AIA extension
        String enableAIAcaIssuers = System.getProperty("se.pelrabex.enableAIAcaIssuers", "true");
        // Any value other than "true" (case-insensitive) leaves AIA fetching off.
        if ("true".equalsIgnoreCase(enableAIAcaIssuers)) {
            Logger.getLogger(Main.class.getName()).info("Setting com.sun.security.enableAIAcaIssuers=true");
            System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        } else {
            Logger.getLogger(Main.class.getName()).info("Skipping com.sun.security.enableAIAcaIssuers, se.pelrabex.enableAIAcaIssuers is false");
        }

        // This is the ProxySetup in se.pelrabex.mt.proxy, not the one in this package.
        se.pelrabex.mt.proxy.ProxySetup.initialize();

        // The arguments are logged before the -open rewrite below, so the log shows them as
        // received.
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Running with arguments: {0}", Arrays.asList(args));

        // Prefer the legacy locale data over CLDR
        System.setProperty("java.locale.providers", "COMPAT,CLDR");

        if (args.length > 0) {
            // Without the value that each flag needs, the parser below refuses the command line.
            if ("-open".equals(args[0]) && args.length > 1) {
                args = args[1].split(" ");
                if ("--base_url".equals(args[0]) && args.length > 1) {
                    System.setProperty("2c8.base.url", args[1]);
                    // Only what follows the base URL is parsed as options.
                    args = Arrays.copyOfRange(args, 2, args.length);
                }
            }
        }

        Options options = new Options();
        options.addOption(new Option("jnlp", false, "Run from webstart"));
        options.addOption(new Option("workflow", false, "Start 2c8 Lite in workflow mode"));
        options.addOption(new Option("standalone", false, "Start 2c8 Lite in standalone mode"));
        // -D takes an argument and may repeat, so "-Da=1 -Db=2" yields the values "a=1" and "b=2".
        options.addOption(new Option("D", "property", true, "Sets a java system property")); // allows overriding java system properties.

        CommandLineParser parser = new PosixParser();

        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);

            if (cmd.hasOption("property")) {
                String[] params;
                // Each value is expected as key=value; the value may reference %ENV% variables.
                params = cmd.getOptionValues("property");
                for (String paramPair : params) {
                    /**
                     * We are looking only for the params where we have key=value.
                     */
                    int index = paramPair.indexOf("=");
                    if (index > -1) {
                        String[] kv = paramPair.split("=", 2);
                        System.setProperty(kv[0], expandEnv(kv[1]));
                    }
                }
            }
        } catch (ParseException ex) {
            System.out.println("Failed to parse command line: " + ex.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ModelingToolCli.exe", options);
            // Exit code 255 after the help text; nothing below runs.
            System.exit(255);
        }

        // These are set after -D handling, so they replace any -D value with the same key.
        System.setProperty("2c8.version", Application.getVersionName());

        System.setProperty("2c8.product", "lite");
        System.setProperty("2c8.clientMode", ClientMode.LITE_WORKFLOW.name());
        System.setProperty("2c8.os", Application.OS_NAME);
        System.setProperty("2c8.productName", "Lite");

        // Pin the public key expected for the product's server certificate
        String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5fT73sz3yAUMd04I+p1von4OhGO8V7xZiZMxAd0kuCHaWwaXY5EUbkNrKoiWrbnFtUJpvCVX3HVwHK6nbh/qNB34gktDeDldEL0D2TQtnGrBOKClLwNMck+ub/vDsA43dBkv4eZpQeXHc0ZXIwpz7IjQJGeBEdTl9iocJ29iyzvQy7stpE1tJHKyCCOsQzB/HxLCThHvhLwPsiVo05POeFmYvZlSF0OsTCu9ot49agjxN2KKnx9WjlDU0WCmEYO3xDZCOw8ZHp1Kr1k3awHjeqwZc4uLlImVPbEJytMQ34SU7Rh0uJEzbBKrufGxxUzQsM4OYEPakqJhj27j+VcLSwIDAQAB";
        // The pin binds the expected public key to the host, while the default trust material
        // still validates the chain. This context replaces the JVM defaults for HttpsURLConnection
        // and SSLContext.getDefault(), so only clients created afterwards use it.
        SSLFactory sslFactory = SSLFactory.builder()
                .withDefaultTrustMaterial()
                .withPin(new CertificatePin("product-server.example", base64PublicKey))
                .build();

        // HTTPS override for all java.net.HttpsURLConnection connections
        HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory.getSSLSocketFactory());

        // Override for all SSLContext.setDefault/getDefault calls
        SSLContext.setDefault(sslFactory.getSSLContext());

        // Authentication and the UI start only after all global properties and TLS defaults are in
        // place.
        MTAuth.startProduct();
        Application.runDrawingBoard(appData);
    }

    /**
     * Replaces each %NAME% (letters, digits, underscore) with the environment variable named by
     * its upper-cased name; unset variables become "". Backslashes in the value are kept: with
     * TEMP=C:\T, "%temp%\x" becomes "C:\T\x".
     */
    private static String expandEnv(String s) {
        Pattern expr = Pattern.compile("\\%([A-Za-z0-9_]+)\\%");
        Matcher matcher = expr.matcher(s);
        while (matcher.find()) {
            String envValue = System.getenv(matcher.group(1).toUpperCase());
            if (envValue == null) {
                envValue = "";
            }
            // The token is quoted so it matches literally, and quoteReplacement keeps '$' and '\'
            // in the value literal. Each match replaces every occurrence of that token at once.
            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            s = subexpr.matcher(s).replaceAll(Matcher.quoteReplacement(envValue));
        }
        return s;
    }

    /**
     * This runs before any other thread or window exists, so all later failures reach the handler.
     */
    private static void initExceptionHandling() {
        // we use this system property to handle exceptions on the
        // event thread
        System.setProperty("sun.awt.exception.handler", CustomUncaughtExceptionHandler.class.getCanonicalName());
        // we use the UncaughtExceptionHandler for all other threads within 
        // our application
        CustomUncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The default handler covers only threads without their own handler, so the main thread
        // also gets it explicitly.
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

}
