import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step. "archive SRC OUT" packs every file of SRC into OUT/res-head.bin and the chunk files
 * OUT/bin1, OUT/bin2, ... in the format that GameResources reads. "jad JAR VERSION" writes the
 * JAD beside the jar.
 */
public class Pack {
	static final int CHUNK = 4096;

	public static void main(String[] args) throws Exception {
		if (args[0].equals("jad")) {
			File jar = new File(args[1]);
			String jad = "MIDlet-1: DieHard, , DieHard\nMIDlet-Name: DieHard\nMIDlet-Vendor: DieHard developers\n"
					+ "MIDlet-Version: " + args[2] + "\nMIDlet-Jar-URL: " + jar.getName() + "\nMIDlet-Jar-Size: "
					+ jar.length() + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
			Files.write(new File(jar.getParentFile(), "DieHard.jad").toPath(), jad.getBytes("UTF-8"));
			return;
		}
		File[] files = new File(args[1]).listFiles();
		Arrays.sort(files);
		File out = new File(args[2]);
		out.mkdirs();
		StringBuilder head = new StringBuilder();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (File f : files) {
			int at = all.size();
			byte[] b = Files.readAllBytes(f.toPath());
			all.write(b);
			head.append(f.getName()).append("\r\n").append(b.length).append("\r\n").append(at / CHUNK + 1)
					.append("\r\n").append(at % CHUNK).append("\r\n");
		}
		Files.write(new File(out, "res-head.bin").toPath(),
				(CHUNK + "\r\n" + files.length + "\r\n" + head).getBytes("US-ASCII"));
		byte[] data = all.toByteArray();
		for (int i = 0; i * CHUNK < data.length; i++)
			try (FileOutputStream o = new FileOutputStream(new File(out, "bin" + (i + 1)))) {
				o.write(data, i * CHUNK, Math.min(CHUNK, data.length - i * CHUNK));
			}
	}
}
