// The README example: one short program that uses the library, with stubs/EchoLlmProxy.kt standing in for the LLM.
package example

import com.intellij.ml.llm.matterhorn.ArtifactId
import com.intellij.ml.llm.matterhorn.ArtifactRequestExecutorService
import com.intellij.ml.llm.matterhorn.ArtifactResponse
import com.intellij.ml.llm.matterhorn.RootExecutionContext
import com.intellij.ml.llm.matterhorn.artifactRequest
import com.intellij.ml.llm.matterhorn.events.SerializableEventLog
import com.intellij.ml.llm.matterhorn.execution.ExecutionEnvironment
import com.intellij.ml.llm.matterhorn.execution.ExecutionEnvironment.Companion.executionEnvironment
import com.intellij.ml.llm.matterhorn.execution.PtyTerminalShellExecutor
import com.intellij.ml.llm.matterhorn.execution.singleSessionExecutionEnvironment
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.requests.GrazieRequestBuilder
import com.intellij.ml.llm.matterhorn.requests.ReviewResult
import com.intellij.ml.llm.matterhorn.requests.SimpleRequest
import com.intellij.ml.llm.matterhorn.requests.structured
import com.intellij.ml.llm.matterhorn.settings.MatterhornProperty
import com.intellij.ml.llm.matterhorn.settings.MatterhornPropertyProvider
import com.intellij.ml.llm.matterhorn.utils.unwrap
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import stubs.EchoLlmProxy

/**
 * Serializable, so it can be encoded as the input below and can serve as the schema and result
 * type of the structured request.
 */
@Serializable
data class Greeting(val text: String, val words: Int)

/** Reads each property from the environment variable it names. */
object EnvironmentPropertyProvider : MatterhornPropertyProvider {
  /**
   * An unset variable falls back to the property's default, so null means that neither is set.
   */
  override fun getProperty(property: MatterhornProperty): String? =
    System.getenv(property.environmentVariableName) ?: property.defaultValue
}

fun main(args: Array<String>) = runBlocking {
  val userText = args.firstOrNull() ?: "Hello from the Matterhorn example"
  val modelParameters = ModelParameters.getDefaultModel("example", EnvironmentPropertyProvider)
  // Every serializable event from any context in this tree becomes one JSON line on standard
  // output; no dump directory is given, so the dump methods write nothing.
  val context = RootExecutionContext(EchoLlmProxy(), SerializableEventLog(System.out))

  // SupervisorJob keeps one failing child from cancelling the others; bash runs with standard
  // error merged into its output, and the scope is cancelled only after the session is closed.
  val shellScope = CoroutineScope(SupervisorJob())
  val shell = PtyTerminalShellExecutor.launch(shellScope) { ProcessBuilder("bash").redirectErrorStream(true).start() }
  // Stored on the root, so lookups from any subcontext reach it through the parent chain.
  context.putContext(ExecutionEnvironment.KEY, shell.singleSessionExecutionEnvironment())
  val session = context.executionEnvironment.getOrCreateSession().unwrap()
  // Each ' becomes '\'' so the text stays one single-quoted bash word, turning it's into
  // 'it'\''s'; wc -w counts its words in the current directory.
  val shellResult = session.execute(context, "echo '${userText.replace("'", "'\\''")}' | wc -w", workDir = Paths.get("").toAbsolutePath()).unwrap()
  println("Shell: words=${shellResult.output.trim()} exit=${shellResult.exitCode} dir=${shellResult.pathAfterExecution}")
  session.close()
  shellScope.cancel()

  val chat = SimpleRequest("You are a helpful assistant.", userText, modelParameters).execute(context)
  println("SimpleRequest: ${chat.messages.last().content}")

  val textual = GrazieRequestBuilder(modelParameters).apply {
    systemMessage = "Answer in one line."
    addUserText(userText, title = "Question")
    // An answer containing "##" is rejected and the feedback is sent back; after three rounds of
    // feedback, the fourth answer is taken as is.
    addMessageReviewer { answer -> if (answer.contains("##")) ReviewResult.Rejected("Leave out the heading.") else ReviewResult.Accepted }
  }.textual().execute(context)
  println("Textual request: $textual")

  val greeting = GrazieRequestBuilder(modelParameters).apply {
    systemMessage = "Answer with the greeting as JSON."
    // The input is the Greeting itself as JSON, with words counted as the pieces split on single
    // spaces, so the default text gives 5.
    addUserText(Json.encodeToString(Greeting.serializer(), Greeting(userText, userText.split(' ').size)))
  }.structured<Greeting>().execute(context)
  // Prints null when even the last answer cannot be parsed against the Greeting schema.
  println("Structured request: $greeting")

  val artifact = ArtifactRequestExecutorService.execute(context, artifactRequest(ArtifactId<String>("echo"), userText)) { input ->
    ArtifactResponse(SimpleRequest("Repeat the text.", input, modelParameters).execute(this).messages.last().content, "Asked the LLM")
  }
  println("Artifact: ${artifact.title} = ${artifact.content} (cost ${artifact.statistics.cost}, ${artifact.statistics.durationMs} ms)")
}
