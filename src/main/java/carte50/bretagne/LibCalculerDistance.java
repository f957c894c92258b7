package carte50.bretagne;

public class LibCalculerDistance {

	/**
	 * Rayon moyen de la Terre en km.
	 */
	static final double rayonTerre = 6371.0;

	/**
	 * Distance orthodromique entre deux positions, en km (formule de haversine).
	 */
	public static double entre2pos(PositionGps p1, PositionGps p2) {

		double lat1 = Math.toRadians(p1.lat);
		double lat2 = Math.toRadians(p2.lat);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(p2.lon - p1.lon);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

		return 2 * rayonTerre * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
