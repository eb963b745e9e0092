/*
 * Checks the download jobs in SppDAFilesAuto and the CallDownload program against a local HTTP
 * server that runs stubs/Marketplace.java in a child JVM. That server lists CSV files from a
 * temporary data folder under 2015/09. Each test starts the server through startPortal, runs a job
 * into a fresh downloads folder, then compares downloaded bytes with the served files or counts
 * error markers in the captured output. The portal field holds the server process from startPortal
 * until stopPortal destroys it after each test.
 */
package BELNELIA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** The three jobs through headless Firefox against the portal stand-in in stubs/. */
public class DownloadJobsTest {

	/**
	 * Each test gets a fresh root, so the "data" and "downloads" subfolders can each be created
	 * once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process portal;

	/** Starts stubs/Marketplace.java on DATA_DIR with the given files in 2015/09 and returns the page's address. */
	private String startPortal(String... files) throws Exception {
		File data = tmp.newFolder("data");
		// With no files, 2015/09 is never created, and the server shows an empty root; tests use
		// this as the missing month or year case.
		if (files.length > 0) {
			new File(data, "2015/09").mkdirs();
		}
		for (String name : files) {
			// Each file's body holds its own name, so a byte comparison catches a download saved
			// under the wrong name.
			Files.write(new File(data, "2015/09/" + name).toPath(), ("Interval,Price\n" + name + ",12.5\n").getBytes(StandardCharsets.UTF_8));
		}
		int port;
		// Binding port 0 picks a free port; the socket is closed right away so the child server
		// can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub as a single source file on the JDK running the tests; its output shares
		// this console.
		portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Marketplace.java", data.getPath(), "" + port)
				.inheritIO().start();
		// Up to 101 connection attempts 200 ms apart, about 20 seconds, until the server accepts;
		// the last failure is rethrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return "http://localhost:" + port + "/web/guest/mcp";
			} catch (Exception e) {
				if (i == 100) throw e;
				Thread.sleep(200);
			}
		}
	}

	@After
	public void stopPortal() {
		// Null when a test never started a server; otherwise the child process is stopped even
		// after a failed test.
		if (portal != null) portal.destroy();
	}

	private String downloads() throws Exception {
		// The trailing separator matters because the jobs append file names directly to this
		// folder path.
		return tmp.newFolder("downloads").getPath() + File.separator;
	}

	private void assertDownloaded(String directory, String... names) throws Exception {
		for (String name : names) {
			byte[] sent = Files.readAllBytes(new File(tmp.getRoot(), "data/2015/09/" + name).toPath());
			assertArrayEquals(name, sent, Files.readAllBytes(new File(directory + name).toPath()));
		}
	}

	/** Runs the job and returns what it printed. */
	private String printed(ThrowingRunnable job) throws Throwable {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output goes to the buffer, and the finally block restores the console even when the job
		// throws.
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	/** Runs the program as the README starts it and returns what it printed. */
	private String runMain(String url, String directory) throws Exception {
		// Starts CallDownload with the url and directory system properties and the test classpath;
		// only stdout is captured.
		Process job = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Durl=" + url, "-Ddirectory=" + directory,
				"-cp", System.getProperty("java.class.path"), "BELNELIA.CallDownload").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Reading to the end blocks until the child closes its stdout.
		return new String(job.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void mainDownloadsBothFilesItNames() throws Throwable {
		String url = startPortal("DA-MCP-201509300100.csv", "DA-MCP-201509290100.csv", "DA-MCP-201509280100.csv");
		String directory = downloads();
		runMain(url, directory);
		assertDownloaded(directory, "DA-MCP-201509300100.csv", "DA-MCP-201509290100.csv");
		assertFalse(new File(directory + "DA-MCP-201509280100.csv").exists());
	}

	@Test
	public void mainPrintsTheErrorAfterOneRetryWhenTheMonthIsMissing() throws Throwable {
		String url = startPortal();
		String printed = runMain(url, downloads());
		assertTrue(printed, printed.contains("The files has not been downloaded properly please check log"));
		// Splitting with -1 keeps trailing empty pieces, so pieces minus one counts the markers:
		// "x ERROR : y ERROR : " gives 3 pieces, or 2 errors, meaning one attempt plus one retry.
		assertEquals(2, printed.split("ERROR : ", -1).length - 1);
	}

	@Test
	public void navigateSkipsANameThatIsNotInTheMonth() throws Throwable {
		String url = startPortal("DA-MCP-201509010100.csv", "DA-MCP-201509020100.csv");
		String directory = downloads();
		// The second name has no file on the server, and the third carries a leading space yet is
		// still expected to download.
		SppDAFilesAuto.navigate("2015", "09", new String[] {"DA-MCP-201509010100.csv", "DA-MCP-201509150100.csv ", " DA-MCP-201509020100.csv"}, directory, url, 0);
		assertDownloaded(directory, "DA-MCP-201509010100.csv", "DA-MCP-201509020100.csv");
		assertFalse(new File(directory + "DA-MCP-201509150100.csv").exists());
	}

	@Test(timeout = 150000)
	public void navigateRetriesOnceWhenAFileNeverShowsAtItsPath() throws Throwable {
		String url = startPortal("DA-MCP-201509010100.csv");
		// Without its closing separator the folder joins the name into a path where no download lands.
		String printed = printed(() -> assertThrows(Exception.class,
				() -> SppDAFilesAuto.navigate("2015", "09", new String[] {"DA-MCP-201509010100.csv"}, tmp.newFolder("downloads").getPath(), url, 0)));
		assertEquals(2, printed.split("ERROR : ", -1).length - 1);
	}

	@Test
	public void navigateIncDownloadsEveryListedFile() throws Throwable {
		String url = startPortal("DA-MCP-201509010100.csv", "DA-MCP-201509020100.csv");
		String directory = downloads();
		SppDAFilesAuto.navigateInc("2015", "09", new String[] {"DA-MCP-201509010100.csv", "DA-MCP-201509020100.csv"}, directory, url, 0);
		assertDownloaded(directory, "DA-MCP-201509010100.csv", "DA-MCP-201509020100.csv");
	}

	@Test
	public void navigateIncReachesRowsFurtherDownTheTable() throws Throwable {
		// 110 hourly files; the table shows five rows at a time, and row 100 shows only at 2000 pixels.
		String[] names = new String[110];
		for (int i = 0; i < names.length; i++) {
			// Day is 1 + i / 24 and hour is i % 24, so names[100] is DA-MCP-201509050400.csv, at
			// 100 × 20 = 2000 pixels.
			names[i] = String.format("DA-MCP-201509%02d%02d00.csv", 1 + i / 24, i % 24);
		}
		String url = startPortal(names);
		String directory = downloads();
		SppDAFilesAuto.navigateInc("2015", "09", new String[] {names[0], names[100]}, directory, url, 0);
		assertDownloaded(directory, names[0], names[100]);
		// Once scrolled away, the first rows are not clicked again.
		assertEquals(2, new File(directory).list().length);
	}

	/** Runs navigateInc on one file and checks that it throws after four attempts. */
	private void assertFourAttempts(String url, String directory) throws Throwable {
		String printed = printed(() -> {
			Exception e = assertThrows(Exception.class, () -> SppDAFilesAuto.navigateInc("2015", "09", new String[] {"DA-MCP-201509010100.csv"}, directory, url, 0));
			assertEquals("The files has not been downloaded properly at INCREMENTAL STEP please check log", e.getMessage());
		});
		// Four markers mean the first try plus three retries before the exception.
		assertEquals(4, printed.split("ERROR COUNT IN INCREMENTAL METHOD", -1).length - 1);
	}

	@Test
	public void navigateIncThrowsAfterFourAttemptsWhenTheYearIsMissing() throws Throwable {
		assertFourAttempts(startPortal(), downloads());
	}

	@Test(timeout = 300000)
	public void navigateIncThrowsAfterFourAttemptsWhenAFileNeverShowsAtItsPath() throws Throwable {
		// Without a trailing separator, every attempt looks for the file at a path where it never
		// lands.
		assertFourAttempts(startPortal("DA-MCP-201509010100.csv"), tmp.newFolder("downloads").getPath());
	}
}
