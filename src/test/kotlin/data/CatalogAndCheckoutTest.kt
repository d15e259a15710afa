/*
 * Runs FilesCatalogRepository and the checkout use case against a BackendStub that serves either
 * the stubs folder or a temporary folder holding a custom catalog.json. serve points both
 * backend.url and auth.backend.url at the stub, so the catalog, auth and checkout calls all reach
 * the same server. The checkout tests register a user to get a token and grant tokens on the stub.
 * They then check the refusal messages, the bytes of the saved file, and the progress values
 * reported through onProgress.
 */
package data

import core.error.AppErrorCode
import core.network.NetworkResult
import data.remote.FilesCatalogRepository
import data.remote.OriginalFuelType
import data.repository.CheckoutRepositoryImpl
import domain.model.CheckoutSavedFile
import domain.usecase.CheckoutAndDownloadUseCase
import activation.AuthenticationManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import stubs.BackendStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class CatalogAndCheckoutTest {
    /**
     * The field is a var so a test can stop the stub and replace it with one serving another
     * folder; stopStub then stops whichever stub is current.
     */
    private var stub = serve(Paths.get("stubs"))

    private fun serve(dataDir: Path) = BackendStub(dataDir).start().also {
        System.setProperty("backend.url", it.baseUrl)
        System.setProperty("auth.backend.url", it.baseUrl)
    }

    @AfterTest
    fun stopStub() = stub.stop()

    /**
     * Registering alone yields a token here, and the code asserts that getCurrentToken is not
     * null.
     */
    private suspend fun tokenFor(email: String) =
        AuthenticationManager().run { register(email, "pw"); getCurrentToken()!! }

    @Test
    fun `catalog is loaded with costs, brands and fuel types`() = runBlocking {
        // loadCatalog is called without a token and still succeeds against the stub.
        val records = assertIs<NetworkResult.Success<List<data.remote.CatalogFileRecord>>>(FilesCatalogRepository().loadCatalog()).data
        assertEquals(listOf(1, 2), records.map { it.fileId })
        val first = records.first()
        assertEquals(listOf("ztune3-sample.bin", "Toyota", "GEN3"), listOf(first.fileName, first.carBrand, first.ecuName))
        assertEquals(2 to OriginalFuelType.DIESEL, first.tokenCost to first.fuelType)
        assertEquals(OriginalFuelType.PATROL, records[1].fuelType)
    }

    @Test
    fun `a malformed catalog item is dropped alone`() = runBlocking {
        stub.stop()
        val dir = Files.createTempDirectory("catalog")
        // The first item's file_id is an object, so that item is dropped. The second item uses the
        // keys id and name, a string id "7", and a token_cost of 0.
        dir.resolve("catalog.json").writeText("""[{"file_id": {"nested": 1}}, {"id": "7", "name": "x.bin", "token_cost": 0}]""")
        stub = serve(dir)
        val records = assertIs<NetworkResult.Success<List<data.remote.CatalogFileRecord>>>(FilesCatalogRepository().loadCatalog()).data
        // The zero cost comes back as 1, and the string id is read as the number 7.
        assertEquals(listOf(Triple(7, "x.bin", 1)), records.map { Triple(it.fileId, it.fileName, it.tokenCost) })
        // The item gives no brand, so carBrand is Unknown.
        assertEquals("Unknown", records.single().carBrand)
    }

    @Test
    fun `checkout is refused unpaid, then downloads the bought file with progress`() = runBlocking {
        val token = tokenFor("buyer@example.com")
        val folder = Files.createTempDirectory("downloads")
        val checkout = CheckoutAndDownloadUseCase(CheckoutRepositoryImpl())

        val unpaid = checkout(userId = 0, fileIds = listOf(1), authToken = token, saveDirectoryPath = folder.toString())
        // With no tokens granted, the checkout fails with the server's text and writes nothing to
        // the folder.
        assertEquals("Not enough tokens", assertIs<NetworkResult.Error>(unpaid).error.userMessage)
        assertEquals(0L, Files.list(folder).count())

        // Granting 3 covers file 1, whose catalog cost of 2 equals the totalDeducted checked
        // below.
        stub.grantTokens("buyer@example.com", 3)
        val progress = mutableListOf<Float>()
        val paid = checkout(1, listOf(1), token, folder.toString()) { progress += it }
        val result = assertIs<NetworkResult.Success<domain.model.CheckoutDownloadResult>>(paid).data
        assertEquals("success" to 2, result.checkoutResponse.status to result.checkoutResponse.totalDeducted)
        assertEquals(listOf(CheckoutSavedFile(1, "ztune3-sample.bin")), result.savedFiles)
        // The saved file must match the stub's source file byte for byte.
        assertContentEquals(Paths.get("stubs/files/ztune3-sample.bin").readBytes(), folder.resolve("ztune3-sample.bin").readBytes())
        assertEquals(0f, progress.first())
        // On success, progress starts at 0 and ends at 1.
        assertEquals(1f, progress.last())

        // After 2 of the 3 tokens are spent, the 1 left is not enough to buy file 1 again.
        val noTokenLeft = checkout(1, listOf(1), token, folder.toString())
        assertEquals("Not enough tokens", assertIs<NetworkResult.Error>(noTokenLeft).error.userMessage)
        // A null token is refused with a missing-token message.
        val noToken = checkout(1, listOf(2), null, folder.toString())
        assertEquals("Invalid or missing token", assertIs<NetworkResult.Error>(noToken).error.userMessage)
    }

    @Test
    fun `a failed download ends the checkout with the server's message`() = runBlocking {
        stub.stop()
        val dir = Files.createTempDirectory("catalog")
        // The catalog lists file 5, but no gone.bin is written to the temporary folder, so the
        // download has no file to fetch.
        dir.resolve("catalog.json").writeText("""[{"file_id": 5, "file_name": "gone.bin", "token_cost": 1}]""")
        stub = serve(dir)
        val token = tokenFor("late@example.com")
        stub.grantTokens("late@example.com", 1)
        val progress = mutableListOf<Float>()
        // Here the save folder is null.
        val result = CheckoutAndDownloadUseCase(CheckoutRepositoryImpl())(1, listOf(5), token, null) { progress += it }
        val error = assertIs<NetworkResult.Error>(result).error
        assertEquals(AppErrorCode.SERVER_ERROR to "File not found", error.code to error.userMessage)
        // The server's File not found text arrives as SERVER_ERROR, and the last progress value is
        // still 0.
        assertEquals(0f, progress.last())
    }
}
