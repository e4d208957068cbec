/*
 * Tests run SMBUtil.main with command-line flags against a local Samba server, putting random
 * bytes into the served directory and checking that the local copy matches byte for byte. The
 * serve and local helpers set up the remote data and clear the target path. Two failure cases
 * expect UncheckedIOException and no local file: a copy from the private share without
 * credentials, and a link cut partway through the transfer. A call without -serverip must print
 * usage and copy nothing.
 */
package com.lge.supersign.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

// Runs against the Samba that src/test/samba.sh starts on loopback.
public class SMBUtilTest {
	private static final File Share = new File("/tmp/smbutil-samba/share");

	private byte[] serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		Files.write(new File(Share, name).toPath(), data);
		return data;
	}

	private File local(String name) {
		File file = new File("target", name);
		// Deleting first means a copy left by an earlier run cannot satisfy or spoil the
		// assertions.
		file.delete();
		return file;
	}

	@Test
	public void copiesWithCredentialsFromUserShare() throws Exception {
		// 3 * 1048576 + 7 = 3145735 bytes.
		byte[] data = serve("big.bin", 3 * 1024 * 1024 + 7);
		File file = local("big.bin");
		SMBUtil.main(new String[] { "-serverip", "127.0.0.1", "-remotepath", "/private/big.bin", "-localpath", file.getPath(), "-userid", "smbtest", "-userpw", "smbtest" });
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void copiesAnonymouslyWithBlankUserFromGuestShare() throws Exception {
		byte[] data = serve("guest.bin", 1000);
		File file = local("guest.bin");
		// A single space as user id, with no password flag, is the blank-user case this test
		// covers.
		SMBUtil.main(new String[] { "-serverip", "127.0.0.1", "-remotepath", "guest/guest.bin", "-localpath", file.getPath(), "-userid", " " });
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	// Drops its one link to Samba after 200 KB of replies.
	private int droppingProxy() throws Exception {
		ServerSocket proxy = new ServerSocket(0);
		new Thread(() -> {
			// Try-with-resources closes all three sockets once the reply pipe returns, which also
			// ends the request pipe's blocked read.
			try (ServerSocket listener = proxy; Socket client = listener.accept(); Socket server = new Socket("127.0.0.1", 445)) {
				new Thread(() -> pipe(client, server, Long.MAX_VALUE)).start();
				pipe(server, client, 200000);
			} catch (Exception e) {
			}
		}).start();
		return proxy.getLocalPort();
	}

	private static void pipe(Socket from, Socket to, long limit) {
		try {
			byte[] buf = new byte[8192];
			// Stops once limit reaches zero or below, at end of stream, or on an I/O error, so up
			// to 8191 bytes past the limit may be forwarded.
			for (int len; limit > 0 && (len = from.getInputStream().read(buf)) > 0; limit -= len)
				to.getOutputStream().write(buf, 0, len);
		} catch (Exception e) {
		}
	}

	@Test
	public void failedCopyThrowsAndLeavesNoLocalFile() throws Exception {
		serve("denied.bin", 100);
		File file = local("denied.bin");
		// A one-byte file already at the target makes the later assertFalse prove the failed copy
		// deleted it.
		Files.write(file.toPath(), new byte[] { 1 });
		assertThrows(UncheckedIOException.class, () -> SMBUtil.main(new String[] { "-serverip", "127.0.0.1", "-remotepath", "private/denied.bin", "-localpath", file.getPath() }));
		assertFalse(file.exists());

		// 300000 bytes is more than the proxy's 200000-byte cutoff, so the transfer is cut off
		// partway.
		serve("dropped.bin", 300000);
		File dropped = local("dropped.bin");
		assertThrows(UncheckedIOException.class, () -> SMBUtil.main(new String[] { "-serverip", "127.0.0.1:" + droppingProxy(), "-remotepath", "guest/dropped.bin", "-localpath", dropped.getPath() }));
		assertFalse(dropped.exists());
	}

	@Test
	public void missingFlagPrintsUsageAndCopiesNothing() throws Exception {
		File file = local("usage.bin");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			SMBUtil.main(new String[] { "-remotepath", "guest/usage.bin", "-localpath", file.getPath() });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().startsWith("usage: java -jar SMBUtil.jar"));
		assertFalse(file.exists());
	}
}
