/*
 * Queues writes on a single shared writer, created once through DispatchOnce, so file writes run
 * on its NSOperationQueue rather than on the caller's thread. Each queued write picks a writer by
 * the object's type.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKAsyncWriter {
	protected NSOperationQueue mQueue;
	
	static private BKAsyncWriter sSharedWriter;
	static private DispatchOnce sSharedWriterOnce = new DispatchOnce();
	static public BKAsyncWriter getSharedWriter() {
		sSharedWriterOnce.dispatchOnce(new RunBlock() {
			public void run(Object arg0) {
				sSharedWriter = new BKAsyncWriter();
			}
		});
		return sSharedWriter;
	}
	
	private BKAsyncWriter() {
		mQueue = new NSOperationQueue();
	}
	
	public void writeToFileWithObject(final String path, final Object object) {
		Runnable operation = new Runnable() {
			public void run() {
				writeObjectToFile(object, path);
			}
		};
		mQueue.addOperation(operation);
	}
	
	@SuppressWarnings("unchecked")
	private void writeObjectToFile(Object object, String path) {
		// Maps go to NSDictionary, lists to NSArray and strings to NSString; any other type is
		// skipped without error.
		if( object instanceof HashMap<?,?> )
			NSDictionary.writeToFile((HashMap<String,Object>)object, path, true);
		else if( object instanceof ArrayList<?> )
			NSArray.writeToFile((ArrayList<Object>)object, path, true);
		else if( object instanceof String )
			NSString.writeToFile((String)object, path, true);
	}
}
