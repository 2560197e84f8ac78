/*
 * Carries five values, servicio, balance, cuota, amount and bycicle, either set directly or parsed
 * from one pipe-separated string. The string form needs at least five fields in that order. amount
 * and bycicle are parsed as numbers, and the literal text "null" leaves them at 0, as does an
 * empty amount field.
 */
package cl.cyravik.commons.utils;

public class Parametros {
	
	String servicio;
	String balance;
	String cuota;
	long amount;
	int bycicle;
	
	public String getServicio() {
		return servicio;
	}
	public void setServicio(String servicio) {
		this.servicio = servicio;
	}
	public String getBalance() {
		return balance;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	public String getCuota() {
		return cuota;
	}
	public void setCuota(String cuota) {
		this.cuota = cuota;
	}
	public long getAmount() {
		return amount;
	}
	public void setAmount(long amount) {
		this.amount = amount;
	}
	public int getBycicle() {
		return bycicle;
	}
	public void setBycicle(int bycicle) {
		this.bycicle = bycicle;
	}
	
	
	public Parametros(String servicio, String balance, String cuota,
			long amount, int bycicle) {
		super();
		this.servicio = servicio;
		this.balance = balance;
		this.cuota = cuota;
		this.amount = amount;
		this.bycicle = bycicle;
	}
	
	public Parametros(String parametros) throws Exception {
		long amount = 0;
		int valorby = 0;
		// split drops trailing empty strings, so "a|b|c||" yields three elements and datos[3]
		// throws ArrayIndexOutOfBoundsException.
		String[] datos = parametros.split("\\|");
		
		String servicio = datos[0];
		String balance = datos[1];
		String cuota = datos[2];
		String amountpr = datos[3];
		String bycicle = datos[4];

		if(amountpr!= null && !amountpr.isEmpty() && !amountpr.equals("null")){
			amount = Long.parseLong(amountpr);
		}
		// Unlike amount, an empty bycicle field is not skipped: in "a|b|c|1||x" it reaches
		// parseInt and throws NumberFormatException.
		if(bycicle!= null && !bycicle.equals("null")){
			valorby = Integer.parseInt(bycicle);
		}
		
		this.servicio = servicio;
		this.balance = balance;
		this.cuota = cuota;
		this.amount = amount;
		this.bycicle = valorby;
	}
}
