/*
 * Immutable carrier posting a weather result to EventDispatcher subscribers.
 */
package app.weather;

import com.renvozo.library.uxkit.util.weather.Weather;

public class WeatherEvent {
    public final Weather weather;

    public WeatherEvent(Weather weather) {
        this.weather = weather;
    }
}
