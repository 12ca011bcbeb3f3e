/*
 * A set of independent static experiments, each with its own hardcoded inputs and no shared state.
 * They cover Tesseract OCR, a cloud-server version query, a JSON command loop over a socket
 * client, plist parsing, running Python through Jython, launching and reading child processes, and
 * splitting inline scripts out of an HTML file. The class also generates permutations, both
 * exhaustively by recursive swapping and at random through a factoradic index. main runs only the
 * OCR routine. rethrow lets checked throwables leave that routine without a throws clause.
 */
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.NativeLocaleUtils;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.StreamCollector;
import com.torlelin.utils.NativeLibraryPaths;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.Word;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

public class Test {

    public static void main(String[] args)
    {
        recognizeText();
    }

    /**
     * Configures Tesseract for the chi_sim language with the data directory ./bin/ocr, reads the
     * image and prints every recognized Word. Recognition runs inside runWithBasicLocale. Any
     * Throwable, checked or not, is passed through rethrow.
     */
    private static void recognizeText() {
        try {
            String recognizableFile = "/Users/devuser/seetest/TEXT/chi1.png";
            NativeLibraryPaths.check();
            Tesseract1 tesseract = new Tesseract1();
            tesseract.setTessVariable("tessdata_manager_debug_level", "1");
            // Tesseract looks for a chi_sim.traineddata file inside the data path set below.
            tesseract.setLanguage("chi_sim");

            File ocr = new File("./bin/ocr/");
            // The relative directory resolves against the process working directory, and the
            // trailing separator is appended to its canonical path.
            tesseract.setDatapath(ocr.getCanonicalPath() + File.separator);
            final BufferedImage image = ImageIO.read(new File(recognizableFile));
            NativeLocaleUtils.runWithBasicLocale(new Runnable() {
                @Override
                public void run() {
                    // RIL_SYMBOL makes the iterator return one Word per recognized character
                    // rather than one per word.
                    List<Word> words = tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
                    for (Word word : words) {
                        System.out.println(word);
                    }
                }
            });
        } catch (Throwable t) {
            // rethrow always throws, so this throw is never reached; it only satisfies the
            // compiler's flow analysis.
            throw rethrow(t);
        }
    }

    /**
     * Creates a raw TessBaseAPI handle and initializes it inside runWithBasicLocale. If the
     * canonical path cannot be resolved, the stack trace is printed and TessBaseAPIInit3 receives
     * a null data path.
     */
    private static void initTesseract() {
        NativeLibraryPaths.check();
        NativeLocaleUtils.runWithBasicLocale(new Runnable() {
            @Override
            public void run() {
                ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();
                File ocr = new File("./bin/ocr/");
                String language = "chi_sim";
                String datapath = null;
                try {
                    datapath = ocr.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                TessAPI1.TessBaseAPIInit3(handle, datapath, language);
            }
        });
    }

    /**
     * Sets the product name, builds a facade from host, port, the two timeouts and the HTTPS flag,
     * then prints the server version. Credentials are set statically on the factory, after the
     * facade exists and before getVersion is called.
     */
    private static void printCloudServerVersion() {
        String product = "seetest";
        StudioConfiguration.setProductName(product);
        String host = "server.example";
        int port = 8080;
        int connectionTimout = 30000;
        int readTimeout = 30000;
        boolean https = true;
        CloudServerFacade facade = CloudServerClientFactory.create(host, port, connectionTimout, readTimeout, https);
        String username = "admin";
        String password = "<password>";
        String project = "";
        boolean autologin = false;
        CloudServerClientFactory.setCredentials(username, password, project, autologin);

        System.out.println(facade.getVersion());
    }

    /**
     * Sends home once, then repeats orientation, dump and a tap at (100,100) with a one-second
     * pause. Because i starts at 1 and stops below 300, the loop runs 299 times before the client
     * is closed.
     */
    private static void runTapLoop() throws IOException, InterruptedException {
        String host = "192.168.0.102";
        int port = 6670;
        BinaryFileSearch client = new BinaryFileSearch(port, host);
        String dump = "{\"command\":\"dump\"}";
        String orientation = "{\"command\":\"orientation\"}";
        String tap = "{\"command\":\"tap\",\"point1\":{\"x\":100,\"y\":100}}";
        String home = "{\"command\":\"home\"}";
        sendCommand(client, home);
        int i = 1;
        while (i < 300) {
            sendCommand(client, orientation);
            System.out.println("iteration " + i);
            sendCommand(client, dump);
            sendCommand(client, tap);
            Thread.sleep(1000);
            i++;
        }
        client.close();
    }

    /**
     * Prints each answer with a timestamp. Date.toString stops at seconds, so the millisecond
     * remainder is appended; for example, 1700000000123 prints as ":123".
     */
    private static void sendCommand(BinaryFileSearch client, String command) throws IOException {
        String answer = client.send(command, 10000);
        long currentTimeMillis = System.currentTimeMillis();
        System.out.println(new Date() + ":" + currentTimeMillis % 1000 + " " + answer);
    }

    /**
     * Base64-decodes the string and builds a name-based (MD5, version 3) UUID from the bytes, so
     * the same input always yields the same UUID.
     */
    private static void printNameUuid() {
        String uniqueCode = "yyG8whkiSRi4iFM7+tgUFw==";
        byte[] decoded = new Base64().decode(uniqueCode);
        System.out.println(UUID.nameUUIDFromBytes(decoded).toString());
    }

    /**
     * On a parse failure the stack trace is printed and instance stays null, so "null" is printed.
     */
    private static void parsePlist()
    {
        NSObject instance = null;
        try {
            instance = PropertyListParser.parse(new File("C:\\temp\\xml.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(instance);
        System.out.println("started");
    }

    /**
     * Splits on either a single whitespace or a parenthesized group, with an optional surrounding
     * space. The greedy .* runs to the last ')'. Traced on this input: the space after armv7
     * matches the first alternative, then the whole "(cputype ... (0)) " group matches the second.
     * The empty text between them gives [armv7, , armv7s].
     */
    private static void splitArchitectures()
    {
        String architectures = "armv7 (cputype (16777228) cpusubtype (0)) armv7s";
        String regex = "(\\s|\\s?\\(.*\\))\\s?";
        System.out.println(Arrays.toString(architectures.split(regex)));
    }


    /**
     * PySystemState.initialize must run before getSystemState; argv[0] is the name of the module
     * loaded afterwards. The two relative entries are appended to sys.path so that import can find
     * them.
     */
    private static void testJython()
    {

        String[] argv = new String[]{"__run__", "c:\\temp\\stam\\sample\\Payload\\Sample.app\\Sample"};

        PySystemState.initialize(PySystemState.getBaseProperties(), null, argv);

        PySystemState sys = Py.getSystemState();
        sys.path.append(new PyString("/Lib/site-packages"));
        sys.path.append(new PyString("Lib/altgraph"));
        imp.load("__run__");
        System.out.println("we are here");
    }

    /**
     * Imports the Python module, binds the Java string to the Python variable path, and calls
     * change_file with it. A PyException becomes a RuntimeException that carries only the Python
     * exception value. The routine then waits one minute before printing "done".
     */
    private static void addLoadDylibCommand()
    {
        PythonInterpreter console  = new PythonInterpreter();
        String fileName = "c:\\temp\\stam\\sample\\Payload\\Sample.app\\Sample";
        try {
            console.exec("import add_lc_load_dylib_command");

            console.set("path", fileName);
            console.exec("add_lc_load_dylib_command.change_file(path)");
        } catch (PyException e)
        {
            throw new RuntimeException(String.valueOf(e.value));
        }
        System.out.println("we are here");
        try {
            Thread.sleep(60000);
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
        }
        System.out.println("done");
    }


    /**
     * Starts the executable with two arguments, using its own folder as the working directory, and
     * registers a shutdown hook holding the process. Standard output is echoed as UTF-8 until end
     * of stream, then the process is destroyed.
     */
    private static void runScreenServer() throws IOException {
        File scrsrv = new File("C:\\workspace\\vendor\\ios_utility\\run-app\\Release\\scrsrv.exe");
        String key = "e6810d37510db542c2e4b7fe98e4ad7e54d0a83b";
        String license = "p";
        ProcessBuilder processBuilder = new ProcessBuilder(scrsrv.getAbsolutePath(), license, key);
        Process process = processBuilder.directory(scrsrv.getParentFile().getAbsoluteFile()).start();

        Runtime.getRuntime().addShutdownHook(new ScrsrvProcessKiller(process));

        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        Object line = null;
        while ((line = stdInput.readLine()) != null)
        {
            System.out.println(line);
        }
        process.destroy();
    }

    /**
     * Reads one byte at a time and casts each byte to a char, so multi-byte characters are not
     * decoded. The '\n' ends the line and is dropped, while '\r' is kept. Examples: "ab\n" gives
     * "ab"; "ab" then end of stream gives "ab"; an immediate end of stream gives null.
     */
    private static String readLine(InputStream inputStream) {
        int numread;
        boolean read = true;
        StringBuilder builder = new StringBuilder();
        while (read)
        {
            try
            {
                numread = inputStream.read();
                if (numread == -1)
                {
                    if (builder.length() > 0)
                    {
                        return builder.toString();
                    }
                    return null;
                }
                else
                {
                    char b = (char) numread;
                    if (b == '\n') {
                        read = false; //break while loop
                    }
                    else
                    {
                        builder.append(b);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Starts the executable like runScreenServer but with a different first argument, and passes
     * stderr to a started StreamCollector. Returns the process's stdout, or null if the process
     * could not be started.
     */
    private static InputStream startProcessStream(String file, File workingDir) {
        InputStream inputStream = null;

        String key = "e6810d37510db542c2e4b7fe98e4ad7e54d0a83b";
        String license = "o";
        ProcessBuilder processBuilder = new ProcessBuilder(file, license, key);
        try {
            Process process = processBuilder.directory(workingDir).start();

            Runtime.getRuntime().addShutdownHook(new ScrsrvProcessKiller(process));

            inputStream = process.getInputStream();

            StreamCollector errorStreamDrainer = new StreamCollector(process.getErrorStream());
            errorStreamDrainer.start();

        } catch (IOException e) {
            System.out.println("Could not run process");
        }
        return inputStream;
    }

    /**
     * The image is decoded first and the result discarded, so its time shows as "read". The raw
     * bytes, not a re-encoded image, are then written, and decode, write and total milliseconds
     * are printed.
     */
    private static void writeImageFile(File imageFile, byte[] bytes) throws IOException {

        long startTime = System.currentTimeMillis();
        ImageIO.read(new ByteArrayInputStream(bytes));
        long writeStartTime;
        long writeEndTime;
        try (FileOutputStream out = new FileOutputStream(imageFile))
        {
            writeStartTime = System.currentTimeMillis();
            out.write(bytes);
            writeEndTime = System.currentTimeMillis();
            out.flush();
        }
        System.out.println("wrote " + imageFile + ", read: " + (writeStartTime - startTime) + ", image write: " + (writeEndTime - writeStartTime) + ", total: " + (writeEndTime - startTime));
    }

    /**
     * readFully demands exactly 8 bytes or throws EOFException. The bytes are read in the
     * machine's native order instead of readLong's big-endian order, so 01 00 00 00 00 00 00 00
     * gives 1 on a little-endian machine.
     */
    private static long readNativeLong(DataInputStream din) throws IOException {
        byte[] data = new byte[8];
        din.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getLong();
    }

    private static void extractEmbeddedScripts() throws IOException
    {
        String htmlPath = "C:\\temp\\shared\\bank\\bank.html";
        String outFile = "C:\\temp\\shared\\bank\\bank2.html";
        File outputDir = new File("C:\\temp\\shared\\bank");
        String devicePrefix = "file:///var/mobile/Applications/CA9674C9-4155-4D2C-BFC1-A34DB6C2089A/Library/Application%20Support/RegionLocalResource/566/webresc/1.5.2/symlink/dynwr1375874530622";

        StringBuilder buf = new StringBuilder(FileUtils.readFileToString(new File(htmlPath)));

        String startScriptStr = "<script type=\"text/javascript\">/*EXPERI_JS*/";
        String endScriptStr = "/*EXPERI_JS_END*/</script>";
        int startScriptIndex = buf.indexOf(startScriptStr);
        while (startScriptIndex > 0) {
            int endScriptIndex = buf.indexOf(endScriptStr, startScriptIndex);
            String scriptToWrite = buf.substring(startScriptIndex, endScriptIndex + endScriptStr.length());
            // Deleting the block is what moves the loop forward: the next indexOf, searching from
            // the start, finds the following block.
            buf.delete(startScriptIndex, endScriptIndex + endScriptStr.length());
            String jsFrom = "/*js from ";
            int jsFromIndex = scriptToWrite.indexOf(jsFrom);
            if (jsFromIndex > 0)
            {
                int commentEndIndex = scriptToWrite.indexOf("*/", jsFromIndex + 1);
                String subPath = scriptToWrite.substring(jsFromIndex + jsFrom.length(), commentEndIndex);
                System.out.println("processing " + subPath);

                // For example, "<prefix>/js/a.js?v=2" becomes "/js/a.js", which is appended to the
                // output directory's absolute path.
                String relativePath = subPath.replace(devicePrefix, "");
                int queryIndex = relativePath.indexOf("?");
                if (queryIndex > 0) {
                    relativePath = relativePath.substring(0, queryIndex);
                }
                File scriptFile = new File(outputDir.getAbsolutePath() + relativePath);
                // Only the marker strings are removed; the "js from" comment stays in the saved
                // script.
                String scriptText = scriptToWrite.replace(startScriptStr, "").replace(endScriptStr, "");
                scriptFile.getParentFile().mkdirs();
                System.out.println("writing " + scriptFile);
                FileUtils.writeStringToFile(scriptFile, scriptText);
            }
            startScriptIndex = buf.indexOf(startScriptStr);
        }
        FileUtils.writeStringToFile(new File(outFile), buf.toString());
    }

    /**
     * Prints the value returned by upload. An IOException is printed, and "ok" follows either way.
     */
    private static void upload() {
        File file = new File("C:\\Users\\devuser\\Downloads\\eribank.apk");
        UploadFileLogic uploadFileLogic = new UploadFileLogic(file, "localhost", 44400, 60000L, false);
        try {
            System.out.println("uploaded to " + uploadFileLogic.upload());
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("ok");
    }

    // uniform value in [0, maxValue): draws from the non-negative longs and rejects the incomplete last range
    long nextLongBelow(Random rnd, long maxValue)
    {
        long l;
        long result;
        do
        {
            l = rnd.nextLong();
            // Shifting left and then unsigned-right clears the sign bit, giving a value from 0 to
            // Long.MAX_VALUE.
            result = (l << 1) >>> 1;
        } while (result - (l = result % maxValue) + (maxValue - 1) < 0);
        return l;
    }

    /**
     * Fills the array with 1..n and prints all n! orderings. n=3 prints [1,2,3], [1,3,2], [2,1,3],
     * [2,3,1], [3,2,1], [3,1,2]; n=0 prints [] once.
     */
    public static void printPermutations(int n)
    {
        int[] values = new int[n]; //values to be permuted
        for(int i=0; i<values.length; i++) values[i] = i+1;  //fill it with (distinct) values
        permute(values, 0);
    }

    //permutes values, starting at index start, recurses and prints
    private static void permute(int[] values, int start)
    {
        if(start == values.length) //all values have been swapped
        {
            System.out.println(Arrays.toString(values));
            return;
        }
        // Each element from start onward takes a turn at position start, so level k makes n-k
        // recursive calls.
        for(int i=start; i<values.length; i++)
        {
            int temp = values[i];  //swap the values
            values[i] = values[start];
            values[start] = temp;

            permute(values, start+1); //recursive call

            temp = values[i];  //swap back to restore previous order
            values[i] = values[start];
            values[start] = temp;
        }
    }

    /**
     * factorials[n-1] is n!. A uniform index below n! is mapped onto the identity array through
     * factoradic swaps. n must be at least 1, and n! must fit in a long, which holds up to n=20.
     */
    public int[] randomPermutation(int n)
    {
        Random rand = new Random();
        long[] factorials = factorials(n);
        long permutationCount = factorials[n - 1];
        System.out.println("total permutations num: " + permutationCount);
        // nextLongBelow is an instance method, which is why this method is not static.
        long randomNum = nextLongBelow(rand, permutationCount);
        System.out.println("chosen permutation num: " + randomNum);
        int[] perm = identityArray(n);
        applyFactoradic(randomNum, n, perm, factorials, 0);
        System.out.println("result: " + Arrays.toString(perm));
        return perm;
    }

    /**
     * Permutes inputArray according to the factoradic number seqNum, one digit per
     * recursion level starting at currIndex. The factorials array must contain
     * {1!,2!,...,n!}. The rightmost factoradic digit is always 0, so recursion stops
     * before it.
     */
    private void applyFactoradic(long seqNum, int n, int[] inputArray, long[] factorials, int currIndex)
    {
        if (currIndex == n - 1) return;
        // At level k the divisor is (n-k-1)!, so the digit ranges from 0 to n-k-1. That digit
        // indexes the position swapped into slot n-k-1, which fills slots from the right.
        long nextFactorial = factorials[n - (currIndex + 2)];
        // Trace for n=3, seqNum=3, factorials {1,2,6}: at level 0, digit 1 and remainder 1 swap
        // slots 1 and 2, giving [1,3,2]. At level 1, digit 1 swaps slot 1 with itself. The result
        // is [1,3,2].
        int digit = (int) (seqNum / nextFactorial);
        long seqNumNext = seqNum - digit * nextFactorial;
        //swap
        int savedInt = inputArray[digit];
        inputArray[digit] = inputArray[n - currIndex - 1];
        inputArray[n - currIndex - 1] = savedInt;
        applyFactoradic(seqNumNext, n, inputArray, factorials, currIndex + 1);
    }

    /**
     * Returns the array {1, 2, ..., n}, the identity permutation.
     */
    private int[] identityArray(int n) {
        int[] array = new int[n];
        for (int i = 1; i <= n; i++) {
            array[i - 1] = i;
        }
        return array;
    }

    /**
     * Returns an array L such that L[i] = ((i + 1)!) for all i
     * in the range 0 <= i < n.
     * Assumes n! does not exceed the bounds of long.
     */
    private long[] factorials(int n) {
        long[] factorials = new long[n];
        long mult = 1;
        for (int i = 0; i < factorials.length; i++) {
            // For n=4 the array is {1,2,6,24}; for n=0 it is empty.
            mult *= (i + 1);
            factorials[i] = mult;
        }
        return factorials;
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. At
        // the call site T is inferred as RuntimeException, so no checked exception has to be
        // declared.
        throw (T) thrown;
    }
}
