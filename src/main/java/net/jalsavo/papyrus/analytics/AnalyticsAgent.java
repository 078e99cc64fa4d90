/*
 * Holds the state an analytics client is built from: the identifier passed at construction, a
 * tracking code and a delegate, each read and written through plain accessors. It implements the
 * connection delegate interface, so URL connections can report responses, received data, failures
 * and completion to it.
 */
package net.jalsavo.papyrus.analytics;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;

public class AnalyticsAgent implements NSURLConnection.Delegate {
	private Delegate mDelegate;
	private String mTrackingCode;			//. 분석 추적 코드
	private String mIdentifier;         //. 앱 식별자
	protected NSOperationQueue mOperationQueue;
	protected HashMap<Object, Object> mRequests;

	public interface Delegate {
	}

	/**
	 * Only the identifier is set here; the tracking code and the delegate stay null until their
	 * setters are called.
	 */
	public AnalyticsAgent(String identifier) {
		this.mIdentifier = identifier;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setTrackingCode(String trackingCode) {
		mTrackingCode = trackingCode;
	}

	public String getTrackingCode() {
		return mTrackingCode;
	}

	@Override
	public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
	}

	@Override
	public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length) {
	}

	@Override
	public void connectionDidFailWithError(NSURLConnection connection, int error) {
	}

	@Override
	public void connectionDidFinishLoading(NSURLConnection connection) {
	}
}
