package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ThreadUtils;

public class MainStore extends BKSingleInstance
implements StoreAgent.Delegate
{
	protected StoreAgent mAgent;
	protected StoreDataHandler mDataHandlers;
	protected ArrayList<String> mProductsToQuery;
	protected ArrayList<String> mSeriesToQuery;
	protected ArrayList<String> mItemsToQuery;
	protected ArrayList<StoreObserver> mObservers;

	protected HashMap<String, PurchaseInfo> mPurchaseList;
	protected NSOperationQueue mOperationQueue;

	/**
	 * Products in the purchase list that are not cached are skipped. Points purchases count only
	 * when validated and points are available. Subscriptions and purchases with no expiry date
	 * always count. Any other purchase counts only when validated and not yet expired.
	 */
	public boolean containsItemInPurchasedProducts(StoreItem item, boolean validated) {
		synchronized (mPurchaseList) {
			for (String pid : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(pid);
				PurchaseInfo removedProduct = mPurchaseList.get(pid);
				if (product != null && product.containsItem(item)) {
					if (removedProduct.usesPoints()) {
						if (validated && isPointsAvailableForProduct(product)) {
							return true;
						}
						// A points purchase never falls through to the expiry checks below.
						continue;
					}

					if (product.isSubscription() || removedProduct.getExpiredDate() == null) {
						return true;
					}

					if (validated && removedProduct.expired() == false) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler) {
		Runnable op = new Runnable() {
			@Override
			public void run() {
				// Only a catalog named "MainApp" supplies its own auxiliary data. Any other
				// catalog uses the default catalog for this.
				final StoreCatalog auxCatalog = catalog.getName().equals("MainApp") ? catalog : getDefaultCatalog();

				final HashMap<String, String> pendingIdentifiers = new HashMap<>();
				ArrayList<Runnable> opList = new ArrayList<>();

				Iterable<String> keys = displayUnit != null ? displayUnit.getDataDict().keySet() : new ArrayList<String>();
				for (final String originKey : keys) {
					// Group 1 is everything before the suffix. For "cover-product" it is "cover-",
					// giving the prefix "cover-product.", and for plain "product" it is "", giving
					// "product.". A non-null result means the key ends in "product".
					String productModifier = NSString.searchStringWithPattern(originKey, "(.*\\-?)product$", 1);
					final String productId = productModifier ==  null ? null : NSDictionary.getStringForKey(displayUnit.getDataDict(), originKey);
					if (productId != null && productId.length() > 0) {
						Runnable queryBlock = new Runnable() {
							@Override
							public void run() {
								queryProductForIdentifier(productId, false, new RunBlock() {
									@Override
									public void run(Object param) {
										StoreProduct product = (StoreProduct)param;
										HashMap<String, String> dataDict = new HashMap<String, String>();
										HashMap<String, String> auxDict = auxCatalog.getDataDictForAuxiliaryOfProduct(product);
										String prefix = String.format("%sproduct.", productModifier);

										if (product.getDataDict() != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, NSDictionary.safeDictionary(product.getDataDict()), prefix);
											NSDictionary.setValueForKey(dataDict, discountRateForProduct(product), "discount-rate", prefix);
										}

										if (auxDict != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, auxDict, prefix);
										}

										synchronized (displayUnit) {
											// Lookups finish on other threads, so writes to the
											// unit are serialized on the unit itself.
											displayUnit.prependDataDict(dataDict);
										}

										synchronized (pendingIdentifiers) {
											pendingIdentifiers.remove(originKey);
											// The last lookup to finish marks the unit extended
											// and calls the handler. The other callbacks only
											// remove their own key.
											if (pendingIdentifiers.size() == 0) {
												displayUnit.setExtended(true);
												handler.run(null);
											}
										}
									}
								});
							}
						};

						// Every key is registered before any query starts, because the queued
						// operations run only after this loop. The count therefore cannot reach
						// zero until the last lookup has reported.
						pendingIdentifiers.put(originKey, productId);
						opList.add(queryBlock);
					}

					String seriesModifier = NSString.searchStringWithPattern(originKey, "(.*\\-?)series$", 1);
					final String seriesId = seriesModifier == null ? null : NSDictionary.getStringForKey(displayUnit.getDataDict(), originKey);
					if (seriesId != null && seriesId.length() > 0) {
						Runnable querySeriesBlock = new Runnable() {
							@Override
							public void run() {
								querySeriesForIdentifier(seriesId, false, new RunBlock() {
									@Override
									public void run(Object param) {
										StoreSeries series = (StoreSeries)param;
										HashMap<String, String> dataDict = new HashMap<String, String>();
										HashMap<String, String> auxDict = auxCatalog.getDataDictForAuxiliaryOfSeries(series);
										String prefix = String.format("%sseries.", seriesModifier);

										NSDictionary.addEntriesFromDictionary(dataDict, NSDictionary.safeDictionary(series.getDataDict()), prefix);

										if (auxDict != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, auxDict, prefix);
										}

										synchronized (displayUnit) {
											displayUnit.prependDataDict(dataDict);
										}

										synchronized (pendingIdentifiers) {
											pendingIdentifiers.remove(originKey);
											if (pendingIdentifiers.size() == 0) {
												displayUnit.setExtended(true);
												handler.run(null);
											}
										}
									}
								});
							}
						};

						pendingIdentifiers.put(originKey, seriesId);
						opList.add(querySeriesBlock);
					}

					String itemModifier = NSString.searchStringWithPattern(originKey, "(.*\\-?)item$", 1);
					final String itemId = itemModifier == null ? null : NSDictionary.getStringForKey(displayUnit.getDataDict(), originKey);
					if (itemId != null && itemId.length() > 0) {
						Runnable queryItemBlock = new Runnable() {
							@Override
							public void run() {
								queryItemForIdentifier(itemId, false, new RunBlock() {
									@Override
									public void run(Object param) {
										StoreItem item = (StoreItem)param;
										HashMap<String, String> dataDict = new HashMap<String, String>();
										HashMap<String, String> auxDict = auxCatalog.getDataDictForAuxiliaryOfItem(item);
										String prefix = String.format("%sitem.", itemModifier);

										if (item.getDataDict() != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, NSDictionary.safeDictionary(item.getDataDict()), prefix);
										}

										if (auxDict != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, auxDict, prefix);
										}

										// "<prefix>valid" is set only when a validated purchase
										// covers the item. Otherwise the key is left absent.
										if (containsItemInPurchasedProducts(item, true)) {
											dataDict.put(String.format("%svalid", prefix), "yes");
										}

										synchronized (displayUnit) {
											displayUnit.prependDataDict(dataDict);
										}

										synchronized (pendingIdentifiers) {
											pendingIdentifiers.remove(originKey);
											if (pendingIdentifiers.size() == 0) {
												displayUnit.setExtended(true);
												handler.run(null);
											}
										}
									}
								});
							}
						};

						pendingIdentifiers.put(originKey, itemId);
						opList.add(queryItemBlock);
					}
				}

				for (Runnable item : opList) {
					item.run();
				}

				// When no key ends in product, series or item, nothing is pending, so the handler
				// runs here.
				if (pendingIdentifiers.size() == 0) {
					displayUnit.setExtended(true);
					handler.run(null);
				}
			}
		};

		// An already extended unit is not queried again, and the handler runs at once on the
		// caller's thread.
		if (!displayUnit.isExtended()) {
			mOperationQueue.addOperation(op);
		} else {
			handler.run(null);
		}
	}

	public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
		mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
	}

	public void queryProductForIdentifier(final String identifier, final boolean noCache, final RunBlock handler) {
		Runnable op = new Runnable() {
			@Override
			public void run() {
				StoreProduct product = noCache ? null : getProductForIdentifier(identifier);
				// A cached product is fetched again when items can still be added to it and the
				// network is reachable. Otherwise the cache answers.
				if (product == null || (product.itemAddable() && BKNetwork.isNetworkReachable())) {
					// Only the first request for an identifier since its handlers were last reset
					// enters the batch. Later requests just add their handler, and that handler
					// runs when the pending query returns.
					boolean execute = !mDataHandlers.hasProductHandlersForIdentifier(identifier);
					mDataHandlers.setProductHandler(handler, identifier);

					if (execute) {
						synchronized (mProductsToQuery) {
							mProductsToQuery.add(identifier);
							// A size above one means an earlier caller is already sleeping before
							// its batch query, and its snapshot will include this identifier, so
							// only that caller queries. If the list was just cleared, this caller
							// is alone and leads a new batch.
							if (mProductsToQuery.size() > 1) {
								execute = false;
							}
						}
					}

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								// Observers are notified on the main thread from a copy of the
								// list, so an observer may unregister itself during the callback.
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryProductForIdentifier(MainStore.this, identifier);
								}
							}
						}
					});

					if (execute) {
						// Wait briefly so that concurrent requests are batched into one query
						ThreadUtils.sleep(200);
						synchronized (mProductsToQuery) {
							ArrayList<String> toProductsToQuery = new ArrayList<>(mProductsToQuery);
							mAgent.queryProductListForIdentifiers(toProductsToQuery, new RunBlock() {
								@Override
								public void run(Object param) {
									ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)param;
									// Handlers get the list returned by the cache update, not the
									// raw response.
									products = updateCachedProductList(products);
									for (StoreProduct product : products) {
										for (RunBlock block : mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier())) {
											block.run(product);
										}
										// Handlers are cleared after dispatch, so the next request
										// for this identifier starts a fresh query.
										mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());

										// The payment update runs after the handlers have already
										// received the product.
										if (product.needsUpdatingForPayment()) {
											updateProductForPayment(product);
										}
									}
								}
							});
							// The snapshot and the clear happen under one lock. Identifiers added
							// during the 200 ms sleep join this batch, and any added after the
							// clear start a new one.
							mProductsToQuery.clear();
						}
					}
				} else {
					final StoreProduct fproduct = product;
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(fproduct);

							if (fproduct.needsUpdatingForPayment()) {
								updateProductForPayment(fproduct);
							}
						}
					});
				}
			}

		};
		mOperationQueue.addOperation(op);
	}

	public void queryProductListForIdentifiers(final ArrayList<String> identifiers, final boolean noCache, final RunBlock handler) {
		Runnable op = new Runnable() {
			@Override
			public void run() {
				final ArrayList<StoreProduct> productList = new ArrayList<>();
				final ArrayList<String> ttlIdentifiers = new ArrayList<>();

				for (String identifier : identifiers) {
					StoreProduct product = noCache ? null : getProductForIdentifier(identifier);
					// Cached products go straight to the result, and only the rest are sent to the
					// agent. The result holds cached products first, then fetched ones, not the
					// order of the request.
					if (product == null || (product.itemAddable() && BKNetwork.isNetworkReachable())) {
						ttlIdentifiers.add(identifier);
					} else {
						productList.add(product);
					}
				}

				if (ttlIdentifiers.size() > 0) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									// Observers get the full requested list, including identifiers
									// already answered from the cache.
									observer.storeWillQueryProductListForIdentifiers(MainStore.this, identifiers);
								}
							}
						}
					});

					mAgent.queryProductListForIdentifiers(ttlIdentifiers, new RunBlock() {
						@Override
						public void run(Object param) {
							ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)param;
							products = updateCachedProductList(products);
							productList.addAll(products);
							handler.run(productList);

							for (StoreProduct product : productList) {
								if (product.needsUpdatingForPayment()) {
									updateProductForPayment(product);
								}
							}
						}

					});
				} else {
					// Here the handler runs on the operation's own thread and is not posted to the
					// main thread.
					handler.run(productList);

					for (StoreProduct product : productList) {
						if (product.needsUpdatingForPayment()) {
							updateProductForPayment(product);
						}
					}
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void querySeriesForIdentifier(final String identifier, final boolean noCache, final RunBlock handler) {
		Runnable op = new Runnable() {
			@Override
			public void run() {
				StoreSeries series = noCache ? null : getSeriesForIdentifier(identifier);
				// Unlike products, a cached series is never fetched again unless noCache is set.
				if (series == null) {
					boolean execute = !mDataHandlers.hasSeriesHandlersForIdentifier(identifier);
					mDataHandlers.setSeriesHandler(handler, identifier);

					if (execute) {
						synchronized (mSeriesToQuery) {
							mSeriesToQuery.add(identifier);
							// Same batching as products: only the caller that finds the list empty
							// sleeps and queries.
							if (mSeriesToQuery.size() > 1) {
								execute = false;
							}
						}
					}

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQuerySeriesForIdentifier(MainStore.this, identifier);
								}
							}
						}
					});

					if (execute) {
						// Wait briefly so that concurrent requests are batched into one query
						ThreadUtils.sleep(200);
						synchronized (mSeriesToQuery) {
							ArrayList<String> toSeriesToQuery = new ArrayList<>(mSeriesToQuery);
							mAgent.querySeriesListForIdentifiers(toSeriesToQuery, new RunBlock() {
								@Override
								public void run(Object param) {
									ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>)param;
									for (StoreSeries series : seriesList) {
										for (RunBlock block : mDataHandlers.getSeriesHandlersForIdentifier(series.getIdentifier())) {
											block.run(series);
										}
										mDataHandlers.resetSeriesHandlersForIdentifier(series.getIdentifier());
									}
								}
							});
							// Cleared under the same lock as the snapshot, so late arrivals start
							// a new batch.
							mSeriesToQuery.clear();
						}
					}
				} else {
					final  StoreSeries fSeries  = series;
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(fSeries);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void querySeriesListForIdentifiers(final ArrayList<String> identifiers, final boolean noCache, final RunBlock handler) {
		Runnable op = new Runnable() {
			@Override
			public void run() {
				final ArrayList<StoreSeries> seriesList = new ArrayList<>();
				final ArrayList<String> ttlIdentifiers = new ArrayList<>();

				for (String identifier : identifiers) {
					StoreSeries series = noCache ? null : getSeriesForIdentifier(identifier);
					if (series == null) {
						ttlIdentifiers.add(identifier);
					} else {
						seriesList.add(series);
					}
				}

				if (ttlIdentifiers.size() > 0) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQuerySeriesListForIdentifiers(MainStore.this, identifiers);
								}
							}
						}
					});

					mAgent.querySeriesListForIdentifiers(ttlIdentifiers, new RunBlock() {
						@Override
						public void run(Object param) {
							ArrayList<StoreSeries> s = (ArrayList<StoreSeries>)param;
							// Cached series come first, then fetched ones, regardless of the
							// requested order.
							seriesList.addAll(s);
							handler.run(seriesList);
						}
					});
				} else {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(seriesList);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void queryItemForIdentifier(final String identifier, final boolean noCache, final RunBlock handler) {

		Runnable op = new Runnable() {
			@Override
			public void run() {
				StoreItem item = noCache ? null : getItemForIdentifier(identifier);
				// A cached item is returned without refetching unless noCache is set.
				if (item == null) {
					boolean execute = !mDataHandlers.hasItemHandlersForIdentifier(identifier);
					mDataHandlers.setItemHandler(handler, identifier);

					if (execute) {
						synchronized (mItemsToQuery) {
							mItemsToQuery.add(identifier);
							// Same batching as products: a non-empty list means another caller
							// will query this identifier.
							if (mItemsToQuery.size() > 1) {
								execute = false;
							}
						}
					}

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryItemForIdentifier(MainStore.this, identifier);
								}
							}
						}
					});

					if (execute) {
						// Wait briefly so that concurrent requests are batched into one query
						ThreadUtils.sleep(200);
						synchronized (mItemsToQuery) {
							ArrayList<String> toItemToQueue = new ArrayList<>(mItemsToQuery);
							mAgent.queryItemListForIdentifiers(toItemToQueue, new RunBlock() {
								@Override
								public void run(Object param) {
									ArrayList<StoreItem> items = (ArrayList<StoreItem>)param;
									for (StoreItem item : items) {
										for (RunBlock block : mDataHandlers.getItemHandlersForIdentifier(item.getIdentifier())) {
											block.run(item);
										}
										mDataHandlers.resetItemHandlersForIdentifier(item.getIdentifier());
									}
								}
							});
							// Cleared under the same lock as the snapshot, so late arrivals start
							// a new batch.
							mItemsToQuery.clear();
						}
					}
				} else {
					final  StoreItem fItem  = item;
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(fItem);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void queryItemListForIdentifiers(final ArrayList<String> identifiers, final boolean noCache, final RunBlock handler) {
		Runnable op = new Runnable() {
			@Override
			public void run() {
				final ArrayList<StoreItem> itemList = new ArrayList<>();
				final ArrayList<String> ttlIdentifiers = new ArrayList<>();

				for (String identifier : identifiers) {
					StoreItem item = noCache ? null : getItemForIdentifier(identifier);
					if (item == null) {
						ttlIdentifiers.add(identifier);
					} else {
						itemList.add(item);
					}
				}

				if (ttlIdentifiers.size() > 0) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryItemListForIdentifiers(MainStore.this, identifiers);
								}
							}
						}
					});

					mAgent.queryItemListForIdentifiers(ttlIdentifiers, new RunBlock() {
						@Override
						public void run(Object param) {
							ArrayList<StoreItem> items = (ArrayList<StoreItem>)param;
							// Cached items come first, then fetched ones, regardless of the
							// requested order.
							itemList.addAll(items);
							handler.run(itemList);
						}
					});
				} else {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(itemList);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}
}
