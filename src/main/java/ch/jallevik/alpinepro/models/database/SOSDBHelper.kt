/*
 * Keeps an in-memory copy of the SOSEvents rows read through the DAO given to initialize.
 * initialize stores the DAO and starts a read of all rows on the IO scheduler. The result arrives
 * on the Android main thread in onRetrieveFavoritesSuccess, which replaces the list and disposes
 * the read.
 */
package ch.jallevik.alpinepro.models.database

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object SOSDBHelper{

    private var db : SOSEventsDao? = null
    private val favoriteList = mutableListOf<SOSDBEvent>()
    private lateinit var dbGetAllSubscription : Disposable

    fun initialize(db : SOSEventsDao){
        this.db = db
        loadFavorites()
    }

    private fun loadFavorites(){
        dbGetAllSubscription = Observable.fromCallable { db?.getAll() }
            .concatMap { dbList ->
                Observable.just(dbList)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onRetrieveFavoritesSuccess(it) }
    }

    private fun deleteFavorite(id : Long){
        // The DAO call runs on the IO scheduler and nothing is observed, so favoriteList is not
        // changed by a delete.
        Observable.fromCallable { db?.delete(id) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    internal fun onRetrieveFavoritesSuccess(favorites : List<SOSDBEvent>){
        // Replaces rather than appends, so a second initialize does not add the same rows again.
        favoriteList.clear()
        favoriteList.addAll(favorites)
        // Disposing ends the read started by loadFavorites; a later initialize starts a new one
        // and reassigns the field.
        dbGetAllSubscription.dispose()
    }

    private fun insertFavorite(favorite : SOSDBEvent){
        Observable.fromCallable { db?.insert(favorite) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }
}
