/*
 * Receives the outcome of a call tagged by methodId: a typed result on success, or an int code and
 * an object on error.
 */
package com.GG.IntCalls.Utils;

public interface IFutureCallback<T>{

	abstract void futureCallbackSuccess(int methodId, T result);
	abstract void futureCallbackError(int methodId, int jqXHR, Object result);

}
