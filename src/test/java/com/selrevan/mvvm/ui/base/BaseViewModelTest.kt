/*
 * Checks BaseViewModel's request helpers against a MockWebServer. Each test queues answers, makes
 * a request and pumps the main looper until isShowLoading turns false, then inspects the published
 * LiveData and the recorded request. The tests cover how get, post, postForm and uploadFile encode
 * parameters. They also cover how server errors, HTTP statuses, bad JSON and lost connections
 * reach errorData with the caller's show flag, and that every lower-level request piece publishes
 * the same way launch does.
 */
package com.selrevan.mvvm.ui.base

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selrevan.mvvm.api.error.ErrorResult
import com.selrevan.mvvm.api.error.ErrorUtil
import com.selrevan.mvvm.bean.HttpResponse
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Mirrors a server answer whose data is a JSON object, read back as a map.
 */
class Echo : HttpResponse() {
    var data: Map<String, Any>? = null
}

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {
    private val server = MockWebServer()
    /**
     * A success must copy this apiIndex of 7 into successData.
     */
    private val vm = object : BaseViewModel() {}.apply { apiIndex = 7 }
    private val url get() = server.url("/api").toString()

    @After
    fun tearDown() = server.shutdown()

    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /** Lets the request finish and its result come back to the main looper. */
    private fun awaitLoadingEnd() {
        // Allows up to 500 rounds of 10 ms, about five seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, so the posted result has reached the LiveData before the
            // caller asserts.
            if (vm.isShowLoading.value == false) return
            Thread.sleep(10)
        }
        throw AssertionError("loading never ended")
    }

    /**
     * Success means errorCode 0 in the target LiveData, apiIndex in successData and nothing in
     * errorData.
     */
    private fun <V : HttpResponse> assertPublished(live: MutableLiveData<V>) {
        awaitLoadingEnd()
        assertEquals(0, live.value!!.errorCode)
        assertEquals(7, vm.successData.value)
        assertNull(vm.errorData.value)
    }

    @Test
    fun getSendsParamsAsQueryAndParsesTheAnswer() {
        answer("""{"errorCode":0,"errorMsg":"","data":{"id":"1"}}""")
        val live = MutableLiveData<Echo>()
        vm.get(url, mapOf("id" to "1"), live)
        // Loading is already on when get returns, before any answer arrives.
        assertEquals(true, vm.isShowLoading.value)
        assertPublished(live)
        assertEquals("1", live.value!!.data!!["id"])
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/api?id=1", request.path)
    }

    @Test
    fun postSendsParamsAsJson() {
        answer("""{"errorCode":0}""")
        val live = MutableLiveData<HttpResponse>()
        vm.post(url, mapOf("name" to "a"), live)
        assertPublished(live)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
        // post serializes the map with Gson, so the single entry arrives as a one-key JSON object.
        assertEquals("""{"name":"a"}""", request.body.readUtf8())
    }

    @Test
    fun postFormSendsParamsFormEncoded() {
        answer("""{"errorCode":0}""")
        val live = MutableLiveData<HttpResponse>()
        vm.postForm(url, mapOf("name" to "a b"), live)
        assertPublished(live)
        val request = server.takeRequest()
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/x-www-form-urlencoded"))
        // The space in "a b" is percent-encoded in the form body.
        assertEquals("name=a%20b", request.body.readUtf8())
    }

    @Test
    fun uploadFileSendsParamsAndFileAsParts() {
        answer("""{"errorCode":0}""")
        val file = File.createTempFile("photo", ".txt").apply { writeText("pixels") }
        // Parameters become form parts, and the file becomes a part named by the third argument
        // with the given content type.
        vm.uploadFile(url, file, "image", "text/plain", mapOf("uid" to "9"))
        awaitLoadingEnd()
        assertEquals(7, vm.successData.value)
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("name=\"uid\"") && body.contains("9"))
        assertTrue(body.contains("name=\"image\"; filename=\"${file.name}\""))
        assertTrue(body.contains("Content-Type: text/plain") && body.contains("pixels"))
    }

    @Test
    fun launchRunsTheCallersBlock() {
        answer("""{"errorCode":0}""")
        val live = MutableLiveData<HttpResponse>()
        // launch accepts the raw service call and converts its body into the LiveData's type.
        vm.launch({ vm.httpUtil.service.get(url, mapOf("q" to 1)) }, live)
        assertPublished(live)
        assertEquals("/api?q=1", server.takeRequest().path)
    }

    @Test
    fun failuresGoToErrorDataWithTheShowFlag() {
        // Each answer is paired with its expected errorData: a server errorCode, an HTTP 500, a
        // body that is not JSON, and an empty body.
        val cases = listOf(
            MockResponse().setBody("""{"errorCode":5,"errorMsg":"bad"}""") to ErrorResult(5, "bad", false),
            MockResponse().setResponseCode(500) to ErrorResult(500, "服务器错误(500)", false),
            MockResponse().setBody("not json") to ErrorResult(ErrorUtil.PARSE_ERROR, "数据解析错误", false),
            MockResponse().setBody("") to ErrorResult(ErrorUtil.PARSE_ERROR, "数据解析错误", false)
        )
        for ((response, expected) in cases) {
            server.enqueue(response)
            val live = MutableLiveData<HttpResponse>()
            // Cleared so that each case's errorData comes from its own request.
            vm.errorData.value = null
            vm.get(url, liveData = live, isShowError = false)
            awaitLoadingEnd()
            assertEquals(expected, vm.errorData.value)
            assertNull(live.value)
            // Stays null because no case succeeded.
            assertNull(vm.successData.value)
        }
        // With the server gone, the connection fails with an IOException that maps to
        // NETWORK_ERROR, and isShow follows the caller's true.
        server.shutdown()
        vm.post<HttpResponse>(url, isShowError = true)
        awaitLoadingEnd()
        assertEquals(ErrorUtil.NETWORK_ERROR, vm.errorData.value!!.errorCode)
        assertTrue(vm.errorData.value!!.isShow)
    }

    @Test
    fun requestPiecesPublishLikeLaunch() {
        // Each piece runs one request over a different path into the given LiveData, all with
        // isShowError true.
        val pieces = listOf<suspend (MutableLiveData<HttpResponse>) -> Unit>(
            { BaseViewModelGetInlinedLaunch1(vm, { BaseViewModelGetRequest(vm, url, mapOf())() }, it, true).run() },
            { BaseViewModelGetInlinedLaunch2(vm, { vm.postCall(url, mapOf()) }, it, true).run() },
            { vm.launchRequest({ PostFormBlock(vm, url, mapOf("a" to 1))() }, it, true) },
            { vm.postRequest({ vm.postCall(url, mapOf()) }, it, true) },
            { PostFormLaunch(vm, { PostFormBlock(vm, url, mapOf())() }, it, true)() },
            { UploadFilesLaunch(vm, { vm.postCall(url, mapOf()) }, it, true)() },
            { vm.postLaunch({ vm.postCall(url, mapOf()) }, it, true) },
            { vm.postFormLaunch({ PostFormBlock(vm, url, mapOf())() }, it, true) }
        )
        for (piece in pieces) {
            // Each piece is answered first with success and then with errorCode 3, matching the
            // codes looped below.
            server.enqueue(MockResponse().setBody("""{"errorCode":0}"""))
            server.enqueue(MockResponse().setBody("""{"errorCode":3,"errorMsg":"no"}"""))
            for (code in listOf(0, 3)) {
                val live = MutableLiveData<HttpResponse>()
                // Loading is turned on by hand, so awaitLoadingEnd waits for this piece's
                // dismissal instead of returning on the false left by the previous one.
                vm.showLoading()
                vm.errorData.value = null
                // The pieces are suspend functions, so they run inside the view model's scope.
                vm.viewModelScope.launch { piece(live) }
                awaitLoadingEnd()
                assertEquals(if (code == 0) 0 else null, live.value?.errorCode)
                assertEquals(if (code == 0) null else ErrorResult(3, "no", true), vm.errorData.value)
            }
        }
        // Eight pieces make two requests each.
        assertEquals(16, server.requestCount)
    }
}
