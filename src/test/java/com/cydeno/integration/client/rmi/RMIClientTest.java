package com.cydeno.integration.client.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.petals.tools.rmi.server.Bus;

/**
 * Runs the clients as a user does, each in its own JVM, against a bus stand-in in this JVM.
 */
class RMIClientTest {

  /**
   * Text that a client run to success prints. Both sides are checked for it in their logs.
   */
  private static final String SUCCESS = "Run integration tests successfully";

  @TempDir
  Path dir;

  private final List<Process> clients = new ArrayList<Process>();

  @AfterEach
  void stopClients() {
    // A provider whose consumer failed waits on; so does a client whose test failed.
    clients.forEach(Process::destroyForcibly);
  }

  /**
   * Starts a bus on a free port, and writes the clients' properties files pointing at it.
   */
  private void startBus() throws Exception {
    int port;
    // Port 0 lets the system pick a free port. The socket is closed so that the registry can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Both contexts live in this test JVM. The client processes reach them only through the
    // registry on port.
    new Bus(port, "RMIComponentContext", "ProviderContext");
    // The example file must end with a line break, or rmiPort joins its last line. Example paths
    // resolve against the working directory.
    Files.writeString(dir.resolve("provider.properties"), Files.readString(Path.of("examples/provider.properties")) + "rmiPort=" + port + "\n");
    Files.writeString(dir.resolve("consumer.properties"), "rmiPort=" + port + "\n");
  }

  /**
   * Starts a client whose output goes to the file log.
   */
  private Process client(final String log, final String... args) throws IOException {
    // Same java and class path as the test, so the client runs against the stubs.
    List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), RMIClient.class.getName()));
    command.addAll(List.of(args));
    // Errors are merged into the log, so assertions on the output see them too.
    Process client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
    clients.add(client);
    return client;
  }

  private Process client(final String side, final Path integration) throws IOException {
    return client(side + ".log", "-integration", integration.toUri().toString(), "-properties", dir.resolve(side + ".properties").toUri().toString());
  }

  /**
   * @return What the client printed, once it has ended with the exit code expected.
   */
  private String end(final Process client, final String log, final int exitCode) throws Exception {
    // A client still running after 60 s fails the test and is left for stopClients.
    assertTrue(client.waitFor(60, TimeUnit.SECONDS), log + " did not end");
    String output = Files.readString(dir.resolve(log));
    // The log is the failure message, so a wrong exit code shows what the client printed.
    assertEquals(exitCode, client.exitValue(), output);
    return output;
  }

  @Test
  void theExampleProviderAndConsumerPassEachOther() throws Exception {
    startBus();
    Process provider = client("provider", Path.of("examples/provider.xml"));
    Process consumer = client("consumer", Path.of("examples/consumer.xml"));
    assertTrue(end(consumer, "consumer.log", 0).contains(SUCCESS));
    assertTrue(end(provider, "provider.log", 0).contains(SUCCESS));
  }

  @Test
  void errorPathsExitMinusOne() throws Exception {
    // With no arguments the client prints usage and needs no bus. An exit of -1 reads back as 255
    // on Unix-like systems, which keep only the low 8 bits.
    assertTrue(end(client("usage.log"), "usage.log", 255).contains("usage"));

    // The consumer expects another Out than the provider answers.
    String consumerFile = Files.readString(Path.of("examples/consumer.xml"));
    // Without this check, a missing marker would leave the file unchanged and the failure asserted
    // below would not come.
    assertTrue(consumerFile.contains(">empty<"));
    Path badConsumer = Files.writeString(dir.resolve("consumer.xml"), consumerFile.replace(">empty<", ">full<"));
    startBus();
    client("provider", Path.of("examples/provider.xml"));
    assertTrue(end(client("consumer", badConsumer), "consumer.log", 255).contains("failed. Expected Out"));
  }
}
