// Stand-in for the AMap SDK's GeocodeResult: the answer to a forward (address to point) search,
// which the app never makes; it only appears in OnGeocodeSearchListener.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
