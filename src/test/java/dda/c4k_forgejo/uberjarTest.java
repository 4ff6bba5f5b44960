/*
 * Runs the uberjar entry point with Clojure's standard output captured, then checks the printed
 * manifests for the example files and the messages for bad input.
 */
package dda.c4k_forgejo;

import static org.junit.Assert.*;

import clojure.lang.RT;
import clojure.lang.Var;
import java.io.StringWriter;
import org.junit.Test;

public class uberjarTest {
  static String run(String... args) {
    StringWriter out = new StringWriter();
    // Rebinds *out* for this thread only; the finally block pops the binding even when main
    // throws.
    Var.pushThreadBindings(RT.map(RT.OUT, out));
    try {
      uberjar.main(args);
    } finally {
      Var.popThreadBindings();
    }
    return out.toString();
  }

  @Test
  public void printsManifestsForExample() {
    String yaml = run("example/config.edn", "example/auth.edn");
    // Six pieces means five YAML document separators.
    assertEquals(6, yaml.split("\n---\n").length);
    assertTrue(yaml.contains("https://forgejo.example.org"));
    assertTrue(yaml.contains("password: change-me"));
  }

  @Test
  public void reportsMissingKeysAndUsage() {
    assertEquals("Missing keys: :postgres-db-user :postgres-db-password\n",
        run("example/config.edn", "example/config.edn"));
    assertTrue(run("x").startsWith("c4k-forgejo {"));
  }
}
