package serveurcartes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stand-in maker of what the map server serves. From placeholder tiles (500x500 JPEG named
 * NAME__minLon_minLat_maxLon_maxLat.jpg, in a folder a zmap zoom code: tuiles/4, tuiles/5) it writes
 * the zmap file that CarteGroupe reads: first line the file's length, then the tile count and, a
 * tile, pos, len, zoom code, minLon, minLat, maxLon, maxLat, each plus the next value of the
 * format's key; the tiles' JPEG bytes at their pos; padded to whole 50 000 000-byte parts, with the
 * end code in its last 10 bytes. It then cuts the file into the NAME_N.zmap0 parts.
 * Start: java stubs/src/serveurcartes/FabriqueZmap.java stubs/tuiles OUT_FOLDER bretagne_otm12
 */
public class FabriqueZmap {

	public static final long taillePartie = 50000000L;
	static final String codeDeFin = "ekHkxBFdP\n";

	// la clé du format : codage[i] + un incrément qui part de 14
	static final long codage[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	int posCodage = 0;
	long incrCodage = 13;

	long cle() {
		posCodage = (posCodage + 1) % codage.length;
		incrCodage++;
		return codage[posCodage] + incrCodage;
	}

	/** Écrit rep/nom.zmap et ses parties rep/nom_N.zmap0 ; renvoie le nombre de parties. */
	public static int fabriquer(File tuiles, File rep, String nom) throws Exception {
		ArrayList<String[]> entetes = new ArrayList<String[]>();
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		for (File dossier : tuiles.listFiles()) {
			for (File f : dossier.listFiles()) {
				String n = f.getName();
				String[] c = n.substring(n.lastIndexOf("__") + 2, n.lastIndexOf(".")).split("_");
				entetes.add(new String[] {dossier.getName(), c[0], c[1], c[2], c[3]});
				images.add(Files.readAllBytes(f.toPath()));
			}
		}

		// les positions dépendent de la taille de l'en-tête : on recalcule jusqu'à stabilité
		long tailleImages = 0;
		for (byte[] im : images) {
			tailleImages += im.length;
		}
		byte[] entete = new byte[0];
		int debut = -1;
		long total = 0;
		while (debut != entete.length) {
			debut = entete.length;
			total = taillePartie * ((debut + tailleImages + codeDeFin.length() + taillePartie - 1) / taillePartie);
			FabriqueZmap z = new FabriqueZmap();
			StringBuilder sb = new StringBuilder();
			sb.append(total).append('\n');
			sb.append(images.size() + z.cle()).append('\n');
			long pos = debut;
			for (int i = 0; i < images.size(); i++) {
				String[] e = entetes.get(i);
				sb.append(pos + z.cle()).append('\n');
				sb.append(images.get(i).length + z.cle()).append('\n');
				sb.append(Long.parseLong(e[0]) + z.cle()).append('\n');
				for (int k = 1; k <= 4; k++) {
					sb.append(Double.parseDouble(e[k]) + z.cle()).append('\n');
				}
				pos += images.get(i).length;
			}
			entete = sb.toString().getBytes("utf-8");
		}

		ByteArrayOutputStream contenu = new ByteArrayOutputStream();
		contenu.write(entete);
		for (byte[] im : images) {
			contenu.write(im);
		}
		File zmap = new File(rep, nom + ".zmap");
		try (RandomAccessFile raf = new RandomAccessFile(zmap, "rw")) {
			raf.setLength(0);
			raf.write(contenu.toByteArray());
			raf.setLength(total);
			raf.seek(total - codeDeFin.length());
			raf.write(codeDeFin.getBytes("utf-8"));
		}

		int parties = (int) (total / taillePartie);
		byte[] buf = new byte[1 << 20];
		try (FileInputStream is = new FileInputStream(zmap)) {
			for (int p = 1; p <= parties; p++) {
				try (FileOutputStream os = new FileOutputStream(new File(rep, nom + "_" + p + ".zmap0"))) {
					long reste = taillePartie;
					while (reste > 0) {
						int n = is.read(buf, 0, (int) Math.min(buf.length, reste));
						os.write(buf, 0, n);
						reste -= n;
					}
				}
			}
		}
		return parties;
	}

	public static void main(String[] args) throws Exception {
		new File(args[1]).mkdirs();
		int n = fabriquer(new File(args[0]), new File(args[1]), args[2]);
		System.out.println(n + " partie(s) écrite(s) dans " + args[1]);
	}
}
