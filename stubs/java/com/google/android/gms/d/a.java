// Stand-in for the Play-services task success listener (not served here): only the member com.google.android.gms.d.j uses.
package com.google.android.gms.d;

public interface a<TResult> {
	/** Called once with the result of a task that completed with a result. */
	void a(TResult result);
}
