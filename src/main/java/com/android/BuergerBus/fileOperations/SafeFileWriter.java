package com.android.BuergerBus.fileOperations;

import com.android.BuergerBus.db.DataElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Schreibt Datendateien zuerst in eine Hilfsdatei im selben Verzeichnis und ersetzt die
 * Zieldatei erst danach per Umbenennen. Scheitert das Schreiben der Hilfsdatei, bleibt die
 * vorhandene Datei unveraendert und die Hilfsdatei wird geloescht.
 */
public final class SafeFileWriter {

	private SafeFileWriter() {
	}

	public static void write(File target, List<? extends DataElement> elements) throws IOException {
		StringBuilder content = new StringBuilder();
		// Elements are concatenated as given, so line separators must come from getWriteString.
		for (DataElement element : elements) {
			content.append(element.getWriteString());
		}
		write(target, content.toString());
	}

	/**
	 * @throws IOException falls die Hilfsdatei nicht geschrieben oder nicht an die Stelle der
	 *                     Datei verschoben werden konnte.
	 */
	public static void write(File target, String content) throws IOException {
		// The temp file sits next to the target so that renameTo stays within one directory.
		File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
		// false truncates any temp file left over from an earlier run.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(tmp, false))) {
			out.write(content);
		} catch (IOException ex) {
			tmp.delete();
			throw ex;
		}
		if (tmp.renameTo(target)) {
			return;
		}
		// Falls das Umbenennen ueber eine vorhandene Datei nicht gelingt: Zieldatei loeschen und
		// erneut umbenennen.
		if (!target.delete() || !tmp.renameTo(target)) {
			// When the fallback also fails, the temp file is removed only while the target still
			// exists, so the written content is kept otherwise, and the target name is reported.
			if (target.exists()) {
				tmp.delete();
			}
			throw new IOException("Datei konnte nicht ersetzt werden: " + target.getName());
		}
	}
}
