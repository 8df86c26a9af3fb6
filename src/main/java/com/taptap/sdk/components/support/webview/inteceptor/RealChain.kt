/*
 * Runs interceptors in list order. Each process call hands the interceptor at index a new chain
 * that points at index + 1 and carries the given request.
 */
package com.taptap.sdk.components.support.webview.inteceptor

class RealChain<Request, Response>(
    override val interceptors: List<Interceptor<Request, Response>> = emptyList(),
    override val index: Int = 0,
    override val request: Request? = null,
) : Interceptor.Chain<Request, Response> {
    override fun process(
        request: Request,
    ): Response {
        // The last interceptor must return a response itself, because calling process past the end
        // throws. An empty list throws on the first call.
        if (index >= interceptors.size) {
            throw IllegalArgumentException("interceptors index out of range")
        }
        val next =
            RealChain(
                interceptors = interceptors,
                index = index + 1,
                request = request,
            )
        return interceptors[index].intercept(next)
    }
}
