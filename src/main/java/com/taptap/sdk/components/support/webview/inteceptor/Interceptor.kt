/*
 * Each interceptor returns a response itself or calls chain.process to pass a request on; the
 * chain carries the list, the current index and the request.
 */
package com.taptap.sdk.components.support.webview.inteceptor

/**
 * One step of a [RealChain]: returns a response itself or hands the request on with chain.process.
 */
interface Interceptor<Request, Response> {
    fun intercept(chain: Chain<Request, Response>): Response

    interface Chain<Request, Response> {
        val interceptors: List<Interceptor<Request, Response>>
        val index: Int
        val request: Request?

        fun process(request: Request): Response
    }
}
