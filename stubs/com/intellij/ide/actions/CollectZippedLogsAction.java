// Stand-in for the host IDE's collect-logs action: packs files into a new zip (the host here keeps no log files,
// its log goes to stderr).
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.util.io.Compressor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class CollectZippedLogsAction {
  private CollectZippedLogsAction() {
  }

  /** A new zip holding what the consumer adds to it. */
  public static Path packLogs(Project project, Consumer<Compressor> additionalFiles) throws IOException {
    Path zip = Files.createTempFile("logs-", ".zip");
    try (Compressor compressor = new Compressor.Zip(zip.toFile())) {
      additionalFiles.accept(compressor);
    }
    return zip;
  }
}
