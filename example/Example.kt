// The library's start: reads the ECU maps of a BIN file, then signs in against the backend that
// the JVM properties backend.url and auth.backend.url name, loads the catalog and tries to check
// out its first file into ./downloads.
import activation.AuthResult
import activation.AuthenticationManager
import backend.Ztune2Backend
import backend.Ztune2SpeedBackend
import backend.Ztune3Backend
import backend.Ztune3SpeedBackend
import core.network.NetworkResult
import data.remote.FilesCatalogRepository
import data.repository.CheckoutRepositoryImpl
import domain.usecase.CheckoutAndDownloadUseCase
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // Destructuring needs at least three arguments and throws when fewer are given; any extra ones
    // are ignored.
    val (binPath, email, password) = args
    val bin = File(binPath).readBytes()
    // A reader that throws is printed as unreadable with its message, so one bad map never ends
    // the run; a null result prints "not found".
    fun show(label: String, read: () -> Any?) =
        println("$label: " + runCatching(read).getOrElse { "unreadable (${it.message})" }.let { it ?: "not found" })
    show("2.0/2.1 temperature map") { Ztune2Backend.getTemperatureValues(bin)?.let { "${it.values.toList()} at word ${it.startIndex}" } }
    show("2.0/2.1 speed limit") { Ztune2SpeedBackend.getSpeedValues(bin) }
    show("3.x temperature map") {
        Ztune3Backend.getTemperatureValues(bin)?.let { "${it.values.toList()} at ${it.startIndex}, highest ${Ztune3Backend.getHighestValue(it.values)}" }
    }
    show("3.x speed limit") { Ztune3SpeedBackend.getSpeedValues(bin) }

    runBlocking {
        val auth = AuthenticationManager()
        val registered = auth.register(email, password)
        println("Register: $registered")
        // A failed register may mean the account already exists, so the same credentials are tried
        // as a login.
        if (registered is AuthResult.Error) println("Login: ${auth.login(email, password)}")
        // With no token from either call the backend part is skipped, but exitProcess below still
        // runs.
        val token = auth.getCurrentToken() ?: return@runBlocking
        auth.fetchTokenBalance()
        println("Token balance: ${auth.tokenBalance.value}")

        val catalog = FilesCatalogRepository().loadCatalog(token)
        if (catalog is NetworkResult.Success) {
            catalog.data.forEach { println("Catalog: #${it.fileId} ${it.fileName}, ${it.tokenCost} tokens, ${it.carBrand} ${it.ecuName}") }
        } else {
            println("Catalog: $catalog")
        }
        // Only the first catalog entry is checked out; an error or an empty catalog ends the
        // backend part here.
        val first = (catalog as? NetworkResult.Success)?.data?.firstOrNull() ?: return@runBlocking
        // The account API hands out no numeric user id; the backend charges the bearer token's account.
        val checkout = CheckoutAndDownloadUseCase(CheckoutRepositoryImpl())(
            userId = 0,
            fileIds = listOf(first.fileId),
            authToken = token,
            saveDirectoryPath = "downloads",
            onProgress = { println("Progress: $it") }
        )
        println("Checkout: $checkout")
    }
    // The HTTP clients keep idle worker threads alive; end the run once the results are printed.
    exitProcess(0)
}
