/*
 * Builds the screen image of a tiled map centred on a GPS position: it picks a zoom level whose
 * tile group contains the position, stitches that tile and its neighbours into one large mosaic
 * bitmap, crops a screen-sized window from it, then paints GPS dots, GPX traces and text banners
 * on top. creerCarte drives the flow: it calls chercherCarte for each zoom level, assemblerCartes
 * to rebuild the mosaic b and its geographic bounds, and positionnerCarte to crop and overlay,
 * which in turn calls tracerGpx. The geographic bounds are fields shared between these steps, and
 * throughout them the "min" latitude is the northern edge. Error text collects in the static err
 * through messageErreur. The static appli must be assigned before creerCarte is called.
 */
package carte50.bretagne;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class CarteBitmap {
	/**
	 * Shared application object read for zoom constants, the current zoom, display settings and
	 * GPS data; creerCarte, assemblerCartes and positionnerCarte dereference it.
	 */
	public static Carte50BretagneActivity appli=null;
	
	/**
	 * One tile group per zoom level; creerCarte pairs each appli.ZOOM constant with the group of
	 * the same number and passes that group's lcartes list on.
	 */
	public CarteGroupe cartes6400=new CarteGroupe();
	public CarteGroupe cartes3200=new CarteGroupe();
	public CarteGroupe cartes1600=new CarteGroupe();
	public CarteGroupe cartes800=new CarteGroupe();
	public CarteGroupe cartes400=new CarteGroupe();
	public CarteGroupe cartes200=new CarteGroupe();
	public CarteGroupe cartes100=new CarteGroupe();
	public CarteGroupe cartes50=new CarteGroupe();
	public CarteGroupe cartes25=new CarteGroupe();
	
	public CarteGroupe cartes10=new CarteGroupe();
	public CarteGroupe cartes4=new CarteGroupe();
	public CarteGroupe cartes3=new CarteGroupe();
	public CarteGroupe cartes2=new CarteGroupe();
	public CarteGroupe cartes1=new CarteGroupe();
	
	ArrayList<Carte> lcartes=new ArrayList<Carte>();
	
	/**
	 * Index of the chosen tile within the list last passed to assemblerCartes; -1 until a tile has
	 * been found.
	 */
	int carteCourante=-1;
	/**
	 * Pixel size of one grid cell in the mosaic; with 3 rows the mosaic is 1500x1500, with 7 rows
	 * it is 3500x3500.
	 */
	int carteDX=500;
	int carteDY=500;
	/**
	 * Side of the square tile grid, odd so the chosen tile sits in the middle cell; creerCarte
	 * raises it from 3 to 7 for large screens and never lowers it again.
	 */
	int rangeesDeCartes=3;
	
	/**
	 * Static, so messages from every messageErreur call add up here until creerCarte clears it at
	 * its start.
	 */
	static String err=null;
	
	Bitmap b=null;
	Bitmap bPositionne=null;
	/**
	 * Geographic bounds of the mosaic b; bMinLat is its northern edge and bMaxLat its southern
	 * edge, the same convention chercherCarte tests.
	 */
	double bMinLon,bMinLat,bMaxLon,bMaxLat;
	/**
	 * Bounds of the cropped screen window, recomputed by positionnerCarte and used to project GPS
	 * dots and GPX traces into screen pixels.
	 */
	double bPositionneMinLon,bPositionneMinLat,bPositionneMaxLon,bPositionneMaxLat;
	boolean erreurAssemblerCartes=false;
	int posX=0,posY=0;
	/**
	 * When nonzero, positionnerCarte skips the GPS dots and the current-position marker; GPX
	 * traces are still drawn.
	 */
	int carteEnCoursDeDeplacement=0;
	
	
	/**
	 * Returns a screenDX x screenDY bitmap, or null when no mosaic has ever been built. With
	 * incrzoom 1 only zoom values above the current one (toward ZOOM1) are tried, and with -1 only
	 * values below it; with 0, or when that search finds no tile, the current level and the ones
	 * below it are tried. If no level has a tile at pos, the previous mosaic and zoom are kept and
	 * simply cropped around pos again.
	 */
	public Bitmap creerCarte(int screenDX,int screenDY,int incrzoom,PositionGps pos)
	{
		err=null;
		erreurAssemblerCartes=false;
		int numCarte=-1;
		
		// The message is added only on the first switch, because afterwards rangeesDeCartes is
		// already 7 (7 cells of 500 px give 3500 px).
		if (screenDX>=appli.grandEcran || screenDY>=appli.grandEcran) {
			if (rangeesDeCartes==3) messageErreur("Carte interne 3500x3500");
			rangeesDeCartes=7;
		}
		
		
		// ZOOM3200 and ZOOM10 have no test below, so cartes3200 and cartes10 are never searched.
		if (incrzoom==1) { // zoom avant
			// Each pass tests only the constant equal to zoom, so integer values matching no
			// constant do nothing; on the first hit the group is assembled, appli.zoom moves to
			// that level and the loop stops.
			for (int zoom=appli.zoom+1;zoom<=appli.ZOOM1;zoom++) {
				if (zoom==appli.ZOOM1600) numCarte=chercherCarte(cartes1600.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes1600.lcartes); appli.zoom=zoom; break; }
				if (zoom==appli.ZOOM800) numCarte=chercherCarte(cartes800.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes800.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM400) numCarte=chercherCarte(cartes400.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes400.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM200) numCarte=chercherCarte(cartes200.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes200.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM100) numCarte=chercherCarte(cartes100.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes100.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM50) numCarte=chercherCarte(cartes50.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes50.lcartes);appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM25) numCarte=chercherCarte(cartes25.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes25.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM4) numCarte=chercherCarte(cartes4.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes4.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM3) numCarte=chercherCarte(cartes3.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes3.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM2) numCarte=chercherCarte(cartes2.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes2.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM1) numCarte=chercherCarte(cartes1.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes1.lcartes); appli.zoom=zoom; break;    }
			}
		}
		
		if (incrzoom==-1) {
			// Same scan in the other direction, ending at ZOOM6400; the current level is not tried
			// here.
			for (int zoom=appli.zoom-1;zoom>=appli.ZOOM6400;zoom--) {
				if (zoom==appli.ZOOM1) numCarte=chercherCarte(cartes1.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes1.lcartes); appli.zoom=zoom; break; }
				if (zoom==appli.ZOOM2) numCarte=chercherCarte(cartes2.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes2.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM3) numCarte=chercherCarte(cartes3.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes3.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM4) numCarte=chercherCarte(cartes4.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes4.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM25) numCarte=chercherCarte(cartes25.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes25.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM50) numCarte=chercherCarte(cartes50.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes50.lcartes);appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM100) numCarte=chercherCarte(cartes100.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes100.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM200) numCarte=chercherCarte(cartes200.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes200.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM400) numCarte=chercherCarte(cartes400.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes400.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM800) numCarte=chercherCarte(cartes800.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes800.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM1600) numCarte=chercherCarte(cartes1600.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes1600.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM6400) numCarte=chercherCarte(cartes6400.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes6400.lcartes); appli.zoom=zoom; break;    }
			}
		}
		
		
		// Fallback scan, current level included, so a zoom step that finds nothing still recentres
		// the map at the same or a lower level.
		if (numCarte==-1 || incrzoom==0) {
			for (int zoom=appli.zoom;zoom>=appli.ZOOM6400;zoom--) {
				if (zoom==appli.ZOOM1) numCarte=chercherCarte(cartes1.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes1.lcartes); appli.zoom=zoom; break; }
				if (zoom==appli.ZOOM2) numCarte=chercherCarte(cartes2.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes2.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM3) numCarte=chercherCarte(cartes3.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes3.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM4) numCarte=chercherCarte(cartes4.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes4.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM25) numCarte=chercherCarte(cartes25.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes25.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM50) numCarte=chercherCarte(cartes50.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes50.lcartes);appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM100) numCarte=chercherCarte(cartes100.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes100.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM200) numCarte=chercherCarte(cartes200.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes200.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM400) numCarte=chercherCarte(cartes400.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes400.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM800) numCarte=chercherCarte(cartes800.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes800.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM1600) numCarte=chercherCarte(cartes1600.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes1600.lcartes); appli.zoom=zoom; break;    }
				if (zoom==appli.ZOOM6400) numCarte=chercherCarte(cartes6400.lcartes,pos);
				if (numCarte!=-1) { carteCourante=numCarte; assemblerCartes(cartes6400.lcartes); appli.zoom=zoom; break;    }
			}
		}
		
		// No tile has covered any position yet, so there is nothing to show.
		if (b==null) return null;
		
		positionnerCarte(screenDX,screenDY,pos);
		
		// Digital enlargement: the central part of the crop is stretched to the full screen.
		// tailleAffichage 2 gives 1.5x, 3 gives 2x, 4 gives 3x, 5 gives 9x, and any value above 5
		// keeps the default 2x.
		if (appli.tailleAffichage>1) {
			double fraction1=0.25;
			double fraction2=0.75;
			if (appli.tailleAffichage==2) {
				fraction1=1./6.;
				fraction2=5./6.;
			} else if (appli.tailleAffichage==3) {
				fraction1=0.25;
				fraction2=0.75;
			} else if (appli.tailleAffichage==4) {
				fraction1=1./3.;
				fraction2=2./3.;
			} else if (appli.tailleAffichage==5) {
				fraction1=4./9.;
				fraction2=5./9.;
			}	
			
			Bitmap b2 = Bitmap.createBitmap(screenDX,screenDY,Bitmap.Config.ARGB_8888);
			
			Canvas c = new Canvas(b2);
			// Example: screenDX 1080 with tailleAffichage 3 takes source x from 270 to 810, and
			// those 540 px are stretched to 1080.
			Rect rsrce= new Rect((int)(fraction1*screenDX),(int)(fraction1*screenDY),(int)(fraction2*screenDX),(int)(fraction2*screenDY));
			Rect rdest= new Rect(0,0,screenDX,screenDY);
			
			c.drawBitmap(bPositionne,rsrce,rdest,null);
			bPositionne=b2;
		}
		// Banners are drawn after the enlargement, so they keep their size in pixels.
		Canvas c = new Canvas(bPositionne);
		Paint p = new Paint();
		
		p.setColor(Color.rgb(249, 235, 181));
    	// Attribution strip, 300x20 px, at the bottom left.
    	c.drawRect(0, screenDY-20, 300, screenDY, p);
    	p.setColor(Color.BLACK);
    	c.drawText("© OpenStreetMap © OpenTopoMap (CC-BY-SA)", 10, screenDY-5, p);
		
    	if (appli.positionGpsDrag!=null) {
    		p.setColor(Color.rgb(249, 235, 181) );
    		c.drawRect(0, 0, 200, 20, p);
    		p.setColor(Color.BLACK);
    		c.drawText("GPS désactivé",10,15,p);
    	}
    	
    	// Uses the same rectangle as the GPS banner and is drawn after it, so this message covers
    	// that text.
    	if (appli.messageHautGauche!=null) {
    		p.setColor(Color.rgb(249, 235, 181) );
    		c.drawRect(0, 0, 200, 20, p);
    		p.setColor(Color.BLACK);
    		c.drawText(appli.messageHautGauche,10,15,p);
    	}
		return bPositionne;
	}
	
	
	/**
	 * Precondition: carteCurrente must be a valid index into lcartes. Replaces b with a new grid
	 * of rangeesDeCartes x rangeesDeCartes cells and resets its bounds from the centre tile.
	 */
	public void assemblerCartes(ArrayList<Carte> lcartes)
	{
		b = Bitmap.createBitmap(carteDX*rangeesDeCartes,carteDY*rangeesDeCartes,Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2; 

		double minLon=lcartes.get(carteCourante).minLon;
		double minLat=lcartes.get(carteCourante).minLat;
		double maxLon=lcartes.get(carteCourante).maxLon;
		double maxLat=lcartes.get(carteCourante).maxLat;
		bMinLon=minLon;
		bMinLat=minLat;
		bMaxLon=maxLon;
		bMaxLat=maxLat;

		// ln and col run from -r/2 to r/2 (-1..1 for 3 rows, -3..3 for 7). Because maxLat-minLat
		// is negative, a positive ln moves south.
		for (int ln=-rangeesDeCartes/2;ln<=rangeesDeCartes/2;ln++)
			for (int col=-rangeesDeCartes/2;col<=rangeesDeCartes/2;col++)
			{
				// Samples a point just inside the north-west corner of the neighbour cell; the
				// 0.0001 offsets keep it off the shared edges, where several tiles would match the
				// inclusive test in chercherCarte.
				double lon=minLon+(maxLon-minLon)*col+0.0001;
				double lat=minLat+(maxLat-minLat)*ln-0.0001;
				int num=chercherCarte(lcartes,new PositionGps(lon,lat));

				// A cell is filled when a tile covers it, and the centre cell always is.
				if (num!=-1 || (ln==0 && col==0) )
				{
					Bitmap b0 = null;
					if (ln==0 && col==0 ) {
						
						// Mosaic bounds are the centre tile widened by r/2 tile sizes on each
						// side. Example: r=3 and a tile from lon 2 to 3 give bMinLon 1 and bMaxLon
						// 4.
						bMinLon=lcartes.get(num).minLon-(lcartes.get(num).maxLon-lcartes.get(num).minLon)*(rangeesDeCartes/2);
						bMaxLon=lcartes.get(num).maxLon+(lcartes.get(num).maxLon-lcartes.get(num).minLon)*(rangeesDeCartes/2);
						bMinLat=lcartes.get(num).minLat-(lcartes.get(num).maxLat-lcartes.get(num).minLat)*(rangeesDeCartes/2);
						bMaxLat=lcartes.get(num).maxLat+(lcartes.get(num).maxLat-lcartes.get(num).minLat)*(rangeesDeCartes/2);
					}

					// No tile here: a half-transparent red placeholder (alpha 128) marks the gap.
					if (num==-1) {
						b0 = Bitmap.createBitmap(carteDX,carteDY,Bitmap.Config.ARGB_8888);
						int[] pixels = new int[carteDX*carteDY];
						for (int i=0;i<pixels.length;i++) pixels[i]=Color.argb(128,255, 0, 0);
						b0.setPixels(pixels,0,carteDX,0,0,carteDX,carteDY);
					}
					else  if (lcartes==appli.cb.cartes6400.lcartes || lcartes==appli.cb.cartes1600.lcartes || lcartes==appli.cb.cartes1.lcartes)
					{
						// ces niveaux sont lus dans les assets
						try {
							InputStream is=appli.getResources().getAssets().open(lcartes.get(num).fic);
							b0=BitmapFactory.decodeStream(is);
							is.close();
						}
						catch (Exception e){
							// On failure b0 stays null, so the cell is left transparent and only
							// the error text is recorded.
							messageErreur("Erreur CarteBitmap decodeStream "+lcartes.get(num).fic);
						}
					} 
					else
					{
						try {
							Carte carte=lcartes.get(num);
							FileInputStream is = new FileInputStream(carte.fic);
							// carte.pos is where this tile's image starts inside a file that can
							// hold several images.
							is.skip(carte.pos);
							b0 = BitmapFactory.decodeStream(is);
							is.close();

						} catch (Exception e)
						{
							messageErreur("Erreur CarteBitmap.assemblerCarte "+lcartes.get(num).minLon+" "+lcartes.get(num).minLat);
						}
					}

					// Pixel origin of the cell. Example: r=3, col=-1, ln=1 gives (0, 1000).
					if (b0!=null) c.drawBitmap(b0,carteDX*(rangeesDeCartes/2+col),carteDY*(rangeesDeCartes/2+ln),null);
				}
			}
	}

	/**
	 * Crops b to a screen-sized window centred on pos, clamped to the mosaic edges, stores the
	 * window's geographic bounds, and draws the GPS overlays and traces on the crop.
	 */
	void positionnerCarte(int screenDX,int screenDY,PositionGps pos) {
		// Linear projection in degrees; y grows southward because bMinLat is the northern edge.
		double x=(pos.lon-bMinLon)/(bMaxLon-bMinLon)*b.getWidth();
		double y=(bMinLat-pos.lat)/(bMinLat-bMaxLat)*b.getHeight();

		// Top-left corner that would centre pos. The checks below clamp it into [0, size-screen].
		// Example: width 1500, screenDX 800 and x=1400 give posX 1000, which is clamped to 700.
		posX=(int)x-screenDX/2;
		posY=(int)y-screenDY/2;
		
		int difBordX=screenDX/2;
		int difBordY=screenDY/2;
		
		if (posX>b.getWidth()-screenDX) {
			difBordX+=screenDX/2+posX-(b.getWidth()-screenDX);
			posX=b.getWidth()-screenDX;
		}
		if (posY>b.getHeight()-screenDY) {
			difBordY+=screenDY/2+posY-(b.getHeight()-screenDY);
			posY=b.getHeight()-screenDY;
		}
		if (posX<0) {
			difBordX+=screenDX/2+posX;
			posX=0;
		}
		if (posY<0) {
			difBordY+=screenDY/2+posY;
			posY=0;
		}

		// Bitmap.createBitmap with a region requires that region to lie inside b, which the
		// clamping above provides.
		bPositionne=Bitmap.createBitmap(b,posX,posY,screenDX,screenDY);
		
		bPositionneMinLon=bMinLon+(bMaxLon-bMinLon)/b.getWidth()*posX;
		bPositionneMaxLon=bMinLon+(bMaxLon-bMinLon)/b.getWidth()*(posX+screenDX);
		bPositionneMinLat=bMinLat+(bMaxLat-bMinLat)/b.getHeight()*posY;
		bPositionneMaxLat=bMinLat+(bMaxLat-bMinLat)/b.getHeight()*(posY+screenDY);
		
		Canvas c = new Canvas(bPositionne);
		Paint p = new Paint();
		
		if (carteEnCoursDeDeplacement==0) {
			p.setColor(Color.BLUE);
			p.setStrokeWidth(4);
			
			int count=1;
			double intervalle;
			// Distance between breadcrumb dots for each zoom level, in the unit returned by
			// LibCalculerDistance.entre2pos.
			if (appli.zoom==appli.ZOOM6400) intervalle=20;
			else if (appli.zoom==appli.ZOOM1600) intervalle=2;
			else if (appli.zoom==appli.ZOOM800) intervalle=1;
			else if (appli.zoom==appli.ZOOM400) intervalle=0.5;
			else if (appli.zoom==appli.ZOOM200) intervalle=0.5;
			else if (appli.zoom==appli.ZOOM100) intervalle=0.2;
			else if (appli.zoom==appli.ZOOM50) intervalle=0.2;
			else if (appli.zoom==appli.ZOOM25) intervalle=0.1;
			
			else if (appli.zoom==appli.ZOOM4) intervalle=1;
			else if (appli.zoom==appli.ZOOM3) intervalle=0.5;
			else if (appli.zoom==appli.ZOOM2) intervalle=0.1;
			
			else
			intervalle=0.1;
			
			int couleurPoint=Color.BLUE;
			
			if (appli.lposGps!=null)
			{	
				double dist=0;
				// Distance is summed from the first point. A dot is drawn once the total passes
				// the next multiple of intervalle. Example: with 0.5 and totals 0.3, 0.6, 0.9 and
				// 1.2, dots appear at 0.6 and 1.2.
				for (int indice=1;indice<appli.lposGps.size();indice++) {
					dist+=LibCalculerDistance.entre2pos(appli.lposGps.get(indice), appli.lposGps.get(indice-1));
					
					// When precision1m is true, every point passes this test.
					if (dist>count*intervalle || indice==appli.lposGps.size()-1 || appli.precision1m)
					{
						double lon=appli.lposGps.get(indice).lon;
						double lat=appli.lposGps.get(indice).lat;
						double x1=(lon-bPositionneMinLon)/(bPositionneMaxLon-bPositionneMinLon)*bPositionne.getWidth();
						double y1=(bPositionneMinLat-lat)/(bPositionneMinLat-bPositionneMaxLat)*bPositionne.getHeight();
						
						p.setColor(couleurPoint);
						
						// The last point gets no small dot; the larger current-position marker
						// below stands in for it.
						if (indice!=appli.lposGps.size()-1)
						{
						    if (appli.zoom==appli.ZOOM1)
						    {
						    c.drawCircle((int)(x1-3), (int)(3+y1), 4,p);
						   }
						   else if (appli.zoom!=appli.ZOOM1)
						   {
						    c.drawCircle((int)(x1-3), (int)(3+y1), 4,p);
						   }
						}
						
						// count goes up by one per dot only. After a jump (0.5 spacing, total
						// going from 0.3 to 1.7) the next point also passes, because 1.7 > 1.0, so
						// dots then follow one another closely until count catches up.
						count++;
					}
				}
				// The current-position marker, of radius 8, is drawn only when lposGps is not
				// null, since this test sits inside that block.
				if (appli.positionGpsCourante!=null)
				{
					double lon=appli.positionGpsCourante.lon;
					double lat=appli.positionGpsCourante.lat;
					double x1=(lon-bPositionneMinLon)/(bPositionneMaxLon-bPositionneMinLon)*bPositionne.getWidth();
					double y1=(bPositionneMinLat-lat)/(bPositionneMinLat-bPositionneMaxLat)*bPositionne.getHeight();
					
					c.drawCircle((int)(x1-7), (int)(7+y1), 8, p);
				}
						
			}
		}
		
		// Topographic traces are blue and GPX traces magenta, each drawn on the shared canvas and
		// paint.
		tracerGpx(appli.ltracesTopo,p,c,Color.rgb(0, 0, 255));
		tracerGpx(appli.ltracesGpx,p,c,Color.rgb(255, 0, 255));
	}
	
	
	/**
	 * Returns the index of the tile that contains pos and whose centre is nearest to it, or -1 for
	 * a null pos, an empty list or no covering tile.
	 */
	int chercherCarte(ArrayList<Carte> lcartes,PositionGps pos) {
		int num=-1;
		if (pos==null) return num;
		double val0=1000000000;
		for (int i=0;i<lcartes.size();i++) {
			// Inclusive test; a tile's latitude range runs from maxLat (south) up to minLat
			// (north).
			if (pos.lon>=lcartes.get(i).minLon && pos.lon<=lcartes.get(i).maxLon &&
					pos.lat<=lcartes.get(i).minLat && pos.lat>=lcartes.get(i).maxLat) {
				// Squared distance in degrees to the tile centre; the strict < below keeps the
				// earliest tile when two are tied.
				double val=(pos.lon-(lcartes.get(i).minLon+lcartes.get(i).maxLon)/2)*(pos.lon-(lcartes.get(i).minLon+lcartes.get(i).maxLon)/2)+
						(pos.lat-(lcartes.get(i).minLat+lcartes.get(i).maxLat)/2)*(pos.lat-(lcartes.get(i).minLat+lcartes.get(i).maxLat)/2);
				if (val<val0) {
					val0=val;
					num=i;
				}
			}
		}
		
		return num;
	}
	
	
	/**
	 * Draws each trace as line segments in screen pixels on c, using two passes per trace: one
	 * sizes the array, the next fills it. Null lists and traces with fewer than two points draw
	 * nothing.
	 */
	public void tracerGpx(ArrayList<TraceGpx> ltraces,Paint p,Canvas c,int col) {
		if (ltraces==null) return;
		
		// setFlags replaces every flag on the shared Paint, and the setting stays for any later
		// drawing with p.
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		for (int i=0;i<ltraces.size();i++) {
			TraceGpx trace=ltraces.get(i);
			
			int nbpoints=0;
			// A segment counts when either endpoint lies in the window, and takes 4 floats.
			// Segments crossing the window with both ends outside it are left out.
			for (int j=0;j<trace.lpos.size()-1;j++) {
				double x1=trace.lpos.get(j).lon;
				double y1=trace.lpos.get(j).lat;
				double x2=trace.lpos.get(j+1).lon;
				double y2=trace.lpos.get(j+1).lat;
				if ((x1>=bPositionneMinLon && x1<=bPositionneMaxLon && y1<=bPositionneMinLat && y1>=bPositionneMaxLat) ||
						(x2>=bPositionneMinLon && x2<=bPositionneMaxLon && y2<=bPositionneMinLat && y2>=bPositionneMaxLat) ) {
					nbpoints+=4;
				}
			}
			
			if (nbpoints>0) {
				// Sized exactly, since drawLines reads x1,y1,x2,y2 groups of four.
				float tabf[]=new float[nbpoints];
				nbpoints=0;
			
				for (int j=0;j<trace.lpos.size()-1;j++) {
					double x1=trace.lpos.get(j).lon;
					double y1=trace.lpos.get(j).lat;
					double x2=trace.lpos.get(j+1).lon;
					double y2=trace.lpos.get(j+1).lat;
					if ((x1>=bPositionneMinLon && x1<=bPositionneMaxLon && y1<=bPositionneMinLat && y1>=bPositionneMaxLat) ||
							(x2>=bPositionneMinLon && x2<=bPositionneMaxLon && y2<=bPositionneMinLat && y2>=bPositionneMaxLat) ) {
						
						
						double xp1=(x1-bPositionneMinLon)/(bPositionneMaxLon-bPositionneMinLon)*bPositionne.getWidth();
						double yp1=(bPositionneMinLat-y1)/(bPositionneMinLat-bPositionneMaxLat)*bPositionne.getHeight();
						double xp2=(x2-bPositionneMinLon)/(bPositionneMaxLon-bPositionneMinLon)*bPositionne.getWidth();
						double yp2=(bPositionneMinLat-y2)/(bPositionneMinLat-bPositionneMaxLat)*bPositionne.getHeight();
						
						tabf[nbpoints++]=(float)xp1;
						tabf[nbpoints++]=(float)yp1;
						tabf[nbpoints++]=(float)xp2;
						tabf[nbpoints++]=(float)yp2;
					}
				}
			
				// Traces whose names start with "variante -" (any case) get a thinner line, 3 px
				// instead of 6.
				if (trace.nom.toLowerCase().startsWith("variante -")) {
					p.setColor(col);
					p.setStrokeWidth(3);
					// setAlpha comes after setColor because setColor also sets the alpha from col.
					p.setAlpha(128);
					c.drawLines(tabf,p);
				} else {
					p.setColor(col);
					p.setStrokeWidth(6);
					p.setAlpha(128);
					c.drawLines(tabf,p);
				}
			}
		}
	}


	/**
	 * Appends s and a newline to the static err; the first call after a reset starts from an empty
	 * string.
	 */
	public static void messageErreur(String s) {
		if (err==null) err="";
		err+=s+"\n";
	}
	
}
