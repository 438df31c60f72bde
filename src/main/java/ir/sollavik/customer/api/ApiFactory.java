/*
 * Builds Retrofit clients for the app's backend services, with one base URL string resource per
 * service. Each create method reads its URL from the resources of the stored context and passes it
 * to buildRetrofit. buildRetrofit assembles a cookie-persisting OkHttp client and a lenient Gson
 * converter, and the create method then turns the result into the service interface. A new
 * Retrofit, client and cookie jar are built on every create call, so a caller that keeps a service
 * object reuses its client, while repeated create calls do not.
 */
package ir.sollavik.customer.api;

import android.app.Activity;
import android.content.Context;

import okhttp3.OkHttpClient;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ir.sollavik.customer.R;
import ir.sollavik.customer.api.service.AddressService;
import ir.sollavik.customer.api.service.GiftService;
import ir.sollavik.customer.api.service.MessageService;
import ir.sollavik.customer.api.service.OptionsService;
import ir.sollavik.customer.api.service.DeliveryService;
import ir.sollavik.customer.api.service.OrderService;
import ir.sollavik.customer.api.service.PaymentService;
import ir.sollavik.customer.api.service.MapService;
import ir.sollavik.customer.api.service.UserService;
import ir.sollavik.customer.api.service.VersionControlService;
import ir.sollavik.customer.api.service.GiftCardService;

public class ApiFactory {

	/**
	 * Used for both the cookie store and the string resources, so it must stay valid for as long
	 * as the factory builds clients.
	 */
	private Context context;
	private Activity activity;

	/**
	 * An Activity is a Context, so this constructor fills both fields from the same object.
	 */
	public ApiFactory(Activity activity) {
		this.activity = activity;
		this.context = activity;
	}

	public ApiFactory(Context context) {
		this.context = context;
	}

	/**
	 * Retrofit requires baseUrl to end with a slash so that relative paths such as "add" resolve
	 * beneath it; otherwise building throws IllegalArgumentException.
	 */
	public Retrofit buildRetrofit(String baseUrl) {
		// Cookies are kept through SharedPreferences of this context, so a cookie stored from one
		// service's response is loaded by jars built later for other services.
		PersistentCookieJar cookieJar =
				new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));

		OkHttpClient client =
				new OkHttpClient.Builder().cookieJar(cookieJar).build();

		// Lenient mode lets Gson accept JSON that a strict parser rejects, such as unquoted names
		// or trailing text.
		Gson gson = new GsonBuilder().setLenient().create();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();

		// The check runs with the context and a callback that does nothing, and the returned
		// Retrofit does not depend on its outcome.
		NetworkChecker networkChecker = new NetworkChecker();

		networkChecker.check(context, new NetworkChecker.Callback() {
			@Override
			public void onChecked() {
			}
		});

		return retrofit;

	}

	public UserService createUserService() {
		return buildRetrofit(context.getResources().getString(R.string.users_base_url))
				.create(UserService.class);
	}

	public OrderService createOrderService() {
		return buildRetrofit(context.getResources().getString(R.string.orders_base_url))
				.create(OrderService.class);
	}

	public OptionsService createOptionsService() {
		return buildRetrofit(context.getResources().getString(R.string.options_base_url))
				.create(OptionsService.class);
	}

	public DeliveryService createDeliveryService() {
		return buildRetrofit(context.getResources().getString(R.string.delivery_base_url))
				.create(DeliveryService.class);
	}

	public MapService createMapService() {
		return buildRetrofit(context.getResources().getString(R.string.map_base_url))
				.create(MapService.class);
	}

	public PaymentService createTransactionService() {
		return buildRetrofit(context.getResources().getString(R.string.transaction_base_url))
				.create(PaymentService.class);
	}

	public AddressService createAddressService() {
		return buildRetrofit(context.getResources().getString(R.string.address_base_url))
				.create(AddressService.class);
	}

	/**
	 * Uses the same base URL and interface as createOptionsService, so both return equivalent
	 * clients.
	 */
	public OptionsService createSupportService() {
		return buildRetrofit(context.getResources().getString(R.string.options_base_url))
				.create(OptionsService.class);
	}

	public MessageService createImportantMessagesService() {
		return buildRetrofit(context.getResources().getString(R.string.important_messages_url))
				.create(MessageService.class);
	}

	public VersionControlService createVersionControlService() {
		return buildRetrofit(context.getResources().getString(R.string.version_control_base_url))
				.create(VersionControlService.class);
	}

	public GiftCardService createGiftCardService() {
		return buildRetrofit(context.getResources().getString(R.string.gift_card_base_url))
				.create(GiftCardService.class);
	}

	public GiftService createGiftService() {
		return buildRetrofit(context.getResources().getString(R.string.gift_base_url))
				.create(GiftService.class);
	}


}
