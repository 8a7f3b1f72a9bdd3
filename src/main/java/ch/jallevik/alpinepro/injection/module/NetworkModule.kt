/*
 * NetworkModule gives the Dagger graph its network layer. One Retrofit instance is built on a
 * logging OkHttp client, a Moshi converter and an RxJava 2 call adapter, and each provider uses it
 * to create a typed API interface. The providers are @Reusable, so Dagger may cache and share the
 * instances instead of building new ones on every request. @JvmStatic exposes them as static
 * methods, which Dagger calls without the object instance.
 */
package ch.jallevik.alpinepro.injection.module

import ch.jallevik.alpinepro.BuildConfig
import ch.jallevik.alpinepro.network.CMapApi
import ch.jallevik.alpinepro.network.FleetLightApi
import ch.jallevik.alpinepro.network.GISMapApi
import ch.jallevik.alpinepro.network.SOSApi
import ch.jallevik.alpinepro.network.TasksManagerApi
import ch.jallevik.alpinepro.network.UserApi

import dagger.Module
import dagger.Provides
import dagger.Reusable

import io.reactivex.schedulers.Schedulers

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
object NetworkModule{

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideMapApi(retrofit: Retrofit): GISMapApi {
        // retrofit.create returns a proxy that turns each annotated interface method into an HTTP
        // call relative to BASE_URL.
        return retrofit.create(GISMapApi::class.java)
    }

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideCMapApi(retrofit: Retrofit): CMapApi {
        return retrofit.create(CMapApi::class.java)
    }

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideLoginApi(retrofit: Retrofit): UserApi {
        return retrofit.create(UserApi::class.java)
    }

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideTasksManagerApi(retrofit: Retrofit): TasksManagerApi {
        return retrofit.create(TasksManagerApi::class.java)
    }

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideFleetLightApi(retrofit: Retrofit): FleetLightApi {
        return retrofit.create(FleetLightApi::class.java)
    }

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideSOSApi(retrofit: Retrofit): SOSApi {
        return retrofit.create(SOSApi::class.java)
    }

    @JvmStatic
    @Provides
    @Reusable
    internal fun provideRetrofitInterface(): Retrofit {

        val interceptor = HttpLoggingInterceptor()
        // BODY level logs headers and full request and response bodies of every call, credentials
        // included, so only a debug build logs; a release build logs nothing.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()

        val retrofit =
            Retrofit
                .Builder()
                .baseUrl(ch.jallevik.alpinepro.utils.BASE_URL)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
        return retrofit
    }
}
