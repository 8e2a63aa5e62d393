/*
 * Holds the Spanish user-interface text as public static string arrays, so each entry is reached
 * by its position in an array. Several arrays leave null in some slots, which keeps the indices of
 * the following entries in place. Many entries are fragments that end in ": ", "[", "(" or a
 * quote, and these are built to have a value or another entry appended. The fields are not final,
 * so any code can replace an array or an entry at run time.
 */
package unnamed;

public final class AppStrings {
	
	/**
	 * Leading slash makes this an absolute resource path inside the application's own JAR, as
	 * Class.getResourceAsStream resolves it.
	 */
	public static String splashImagePath = "/Esp128x128.pac";
	
	/**
	 * A single-entry array, so the only valid index is 0.
	 */
	public static String exitLabels[] = {"Salir"};
	
	/**
	 * Entries 4, 5 and 15 contain "\n" so they wrap as multi-line prompts. Entry 14 ends with "("
	 * so a detail can follow. Entries 16 and 17 open and close a quote, so 16 + name + 17 gives a
	 * full confirmation question, for example Usted ha seleccionado "Chile" ¿Desea continuar?
	 */
	public static String messages[] = {
		"Actualizar",
		"Configuración",
		"Ini Actualiz. Auto.",
		"Fin Actualiz. Auto.",
		"No hay datos.\nPresione 'Actualizar' para descargar la información.",
		"A continuación se cargarán los datos iniciales.\n(aprox. 1 minuto)",
		"Seleccione su país",
		"Acerca de...",
		"Ayuda",
		"Versión: ",
		"Cód. usuario: ",
		"Última actualización:",
		"(sin actualizar)",
		"La base de datos se ha restaurado correctamente",
		"Se produjo un error al restaurar la base de datos (",
		"Aguarde un instante.\nCancelación en progreso...",
		"Usted ha seleccionado \"",
		"\" ¿Desea continuar?",
		"Esta versión sólo se puede ejecutar en celulares ACME"
	};
	
	/**
	 * Slots 0 and 3 are null. Entries 4 and 5 keep a trailing space so a value appended after them
	 * stays separated.
	 */
	public static String labelPrefixes[] = {
		null,
		"Fase",
		"Grupo",
		null,
		"Gan ",
		"Per "
	};
	
	/**
	 * Entries 2 to 5 and 12 end with ": " and read as labels for a value appended after them.
	 * Entries 9 and 10 are null. Entry 8 spans two lines through its "\n".
	 */
	public static String matchMessages[] = {
		"Debe completar resultados para los dos equipos",
		"No se pueden ingresar empates en esta etapa",
		"Mundiales Jugados: ",
		"Último Mundial: ",
		"Ranking FIFA: ",
		"DT: ",
		"El celular no soporta esta opción",
		"Alarma agregada al teléfono",
		"No se pudo activar la alarma.\nVerifique si la opción está activada en Opciones, Acceso a la Aplicación, Acceso al Teléfono.",
		null,
		null,
		"(sin partidos previos)",
		"Arb: "
	};

	/**
	 * Slots 0 and 1 are null, so the named match events start at index 2 and run through 13. Entry
	 * 6 is the text for an empty event list and entry 7 is an error marker.
	 */
	public static String matchEventNames[] = {
		null,
		null,
		"Saque inicial",
		"Segundo tiempo",
		"Final",
		"Penal",
		"{sin eventos}",
		"ERROR",
		"Entretiempo",
		"Inicio 1º Supl.",
		"Inicio 2º Supl.",
		"Descanso",
		"Inicio penales",
		"Fin penales"
	};
	
	/**
	 * The trailing comments mark even indices. Index 1 is null, and 3 and 8 hold the same text.
	 * Indices 15 to 32 hold eighteen host-and-year labels in date order, from 1930 at 15 to 2006
	 * at 32. Indices 33 to 40 are stage names ending with Final. Index 41 " Gol" is the singular
	 * of " Goles" at 5, both with a leading space for appending after a count. Index 42 is a
	 * confirmation about data charges.
	 */
	public static String statsLabels[] = {
		"No hay información disponible",									//  0
		null,
		"General",															//  2
		"Partidos",															//  3
		"Goleadores",														//  4
		" Goles",															//  5
		"Grupo ",															//  6
		"Campeón",															//  7
		"Partidos",															//  8
		"Ciudades",															//  9
		"Goles",															// 10
		"Expulsados",														// 11
		"Autogoles",														// 12
		"Asist. total",														// 13
		"Asist. prom.",														// 14
		"Uruguay 1930",
		"Italia 1934",														// 16
		"Francia 1938",
		"Brasil 1950",														// 18
		"Suiza 1954",
		"Suecia 1958",														// 20
		"Chile 1962",
		"Inglaterra 1966",													// 22
		"México 1970",
		"Alemania 1974",													// 24
		"Argentina 1978",
		"España 1982",														// 26
		"México 1986",
		"Italia 1990",														// 28
		"EEUU 1994",
		"Francia 1998",														// 30
		"Corea / Japón 2002",
		"Alemania 2006",													// 32
		
		"Primera Fase",
		"Playoffs",
		"Segunda Fase",
		"Octavos de Final",
		"Cuartos de Final",
		"Semifinales",
		"Tercer Lugar",
		"Final",
		" Gol",
		"Se transmitirán datos. Esto puede ocasionar cargos ¿Desea continuar?"
	};
	
	/**
	 * Slots 0 to 2 are null. Slots 3 to 5 are a placeholder, a delete confirmation and a message
	 * stating a minimum of 2 for the update interval. Country entries run from 6 to 30, 25 in all,
	 * in alphabetical order. Brasil, EEUU and México take several consecutive slots, one per time
	 * zone, so a position selects a zone as well as a country.
	 */
	public static String countryNames[] = {
		null,
		null,
		null,
		"[No hay selección]",
		"Se eliminará la información ¿Desea continuar?",
		"\"Actualizar cada\" debe ser mayor o igual que 2",
		"Alemania",
		"Argentina",
		"Brasil GMT-2",
		"Brasil GMT-3",
		"Brasil GMT-4",
		"Brasil GMT-5",
		"Chile",
		"Colombia",
		"Ecuador",
		"EEUU (CDT)",
		"EEUU (EDT)",
		"EEUU (MDT)",
		"EEUU (PDT)",
		"El Salvador",
		"España",
		"España - Canarias",
		"Guatemala",
		"Honduras",
		"México Centro",
		"México Montaña",
		"México Pacífico",
		"Nicaragua",
		"Paraguay",
		"Perú",
		"Uruguay"
	};
	
	/**
	 * Only slots 2 and 3 carry headings; 0 and 1 are null.
	 */
	public static String sectionNames[] = {
		null,
		null,
		"NOTICIAS",
		"TRIVIA"
	};
	
	/**
	 * Entries 1, 8 and 18 end with ": ", and entries 5, 10, 11 and 14 end with "[", so a code or
	 * detail is appended. Entry 33 ends with "(" for the same purpose. Entry 27 begins with "\n"
	 * so it can be appended to another error message as a second line. Slot 23 is null. Entries 7
	 * and 22 differ only by the trailing dots.
	 */
	public static String loaderTexts[] = {
		"Actualizando novedades",											//  0
		"ERROR: ",
		"Finalizando...",
		"En este momento no se puede iniciar la actualización automática",
		"Error de descarga",
		"Se produjo un error al procesar la información [",
		"Verifique señal y/o configuración GPRS",
		"Conectando...",													//  7
		"Error de HTTP: ",
		"Descargando",
		"ERROR! Descarga interrumpida [",
		"ERROR! Descarga incompleta [",
		"Error al analizar el Footer!",
		"Error en la verificación de datos",
		"Buffer vacío [",													// 14
		"No es una dirección URL",
		"Tiempo de espera excedido",
		"Error de conexión",
		"Error: ",
		"Error de conexión (1002) URL no disponible",
		"URL no disponible",
		"No hay memoria disponible",
		"Conectando",
		null,
		"Cancelando",														// 24
		"Error de conexión (1003)",
		"Error de conexión (1005)",
		"\nDebe actualizar la información nuevamente para recuperar los datos",
		"Debe permitir el acceso a la red para poder actualizar la información. Debe salir y volver a entrar a la aplicación para permitir el acceso.",
		"Procesando...",
		"Cargando equipos...",
		"Error al procesar la información. No se verificó la integridad de datos.",
		"Obteniendo usuario...",
		"Inicializando ("
	};
	
	/**
	 * Entries 3, 4, 9 and 25 end with a table-code label for a number to be appended. Entries 25
	 * and 26 chain as 25 + table code + 26 + record code. Indices 10 to 16 name data tables.
	 * Indices 17 to 23 are the seven weekday names starting with Sunday.
	 */
	public static String syncTexts[] = {
		"No hay suficiente memoria en el dispositivo",						//  0	 	
		"Actualizando ",
		"No hay suficiente memoria en el dispositivo.\nDebe disponer de 60 KB libres.",
		"Error al obtener cantidad de RS. Cód. tabla: ",
		"Error al obtener rec_size. Cód. tabla: ",
		"Se produjo un error al inicializar la aplicación. Seleccione 'Verificar versión' en opc. de la aplicación.",
		"Error al inicializar (PRINCIPAL)",									//  6
		"Error al inicializar (HISTORIA)",									//  7
		"Error al inicializar (NOTICIAS)",									//  8
		"Erro al abrir. Cód. tabla: ",										//  9

		"Configuración",													// 10
		"Equipos",
		"Partidos",
		"Estadios",
		"Árbitros",
		"Historia",															// 15
		"Noticias",

		"Dom.",																// 17
		"Lunes",
		"Martes",
		"Miérc.",
		"Jueves",
		"Viernes",
		"Sáb.",																// 23
		"Iniciando...",
		"Error al Insertar Cód. Tabla: ",
		", Cód. Rec: ",
		"ERRERROR "
	};
	
	/**
	 * Indices 0 to 15 are tournament names. Indices 16 to 33 are placings and rounds, lowercase so
	 * they read inside a sentence. Indices 34 to 40 are seven short stage labels running from
	 * first phase to Final.
	 */
	public static String tournamentNames[] = {
		"Copa Africana de las Naciones",
		"Copa Oceanía",
		"Copa Amilcar Cabral",
		"Copa Asiática",
		"Copa CONCACAF",
		"Copa de las Confederaciones",
		"Copa América",
		"Torneo Olímpico",
		"Copa del Mundo Sub 16",
		"Copa del Mundo Sub 17",
		"Copa Africana Sub 20",
		"Copa del Mundo Sub 20",
		"UEFA",
		"Copa UNCAF",
		"Copa del Mundo",
		"Campeonato Mundial Juvenil",		// 15
		
		"1ro","2do","3ro","4to",
		"final",
		"semifinal",
		"cuartos de final",
		"primera ronda",
		"grupo final",
		"subcampeón",
		"primero en grupo clasificatorio",
		"segundo en grupo clasificatorio",	// 27
		"medalla dorada",
		"medalla plateada",
		"medalla de bronce",
		"finales",
		"últimas apariciones",
		"octavos de final",					// 33

		"1ra Fase",
		"2da Fase",
		"8vos Final",
		"4tos Final",
		"Semifinales",
		"3er Lugar",
		"Final"
	};
	
	/**
	 * One string made by joining literals, with sections separated by blank lines ("\n\n") and
	 * headed by uppercase titles.
	 */
	public static String helpText = "ATENCION: Habitualmente en ACME FUTBOL UD. NO CONSUME TRAFICO DE DATOS. Solo lo hace en las siguientes situaciones: al usarlo por primera vez y descargar los datos iniciales, al Actualizar datos (botón Actualizar u opción Actualización Automática), cuando usa la opción DETALLE en partidos históricos o si acepta descargar una nueva versión del Aplicativo.\n\n"
	+	"Consulte a su Operador tarifas por este tráfico. Puede configurar su móvil para que cada vez que intente acceder a la red le pida su confirmación.\n\n"
	+	"En www.acmefutbol.example consulte un completo manual, preguntas frecuentes y cómo configurar su móvil para la TRANSMISION DE DATOS.\n\n"
	+	"CAMPEONATO\n\n"
	+   "Partidos\n"
	+	"Si un partido tiene tilde ya se jugó. Si tiene una pelota se está jugando.\n\n"
	+	"Minuto a Minuto sigue todo lo que ocurre en el partido. Oprimiendo Actualizar obtiene información al instante.\n"
	+	"Oprimiendo en la bandera de un país obtiene sus datos.\n"
	+	"Si un partido aún no se jugó puede ingresar los goles y SIMULAR su resultado. La tabla de posiciones y la clasificación se ajustará a sus resultados. Al jugarse el partido real se reemplaza ese resultado.\n\n"
	+	"En Historial obtendrá datos de partidos previos entre ambos países en mundiales. Abajo figura el % de probabilidad que cada país tiene de ganar según su historial.\n\n"
	+	"Avisarme (y si su móvil acepta esta opción) agregará en su agenda una alarma antes del inicio del partido.\n\n"
	+	"NOTICIAS\n\n"
	+	"Jtck izq/der. cambia de Noticias a Trivia.\n\n"
	+	"HISTORIA\n\n"
	+	"En el mundial 2006 recorre con Jtck izq/der. Datos generales y Goleadores.\n\n"
	+	"En mundiales anteriores puede ver además resultados de todos los partidos.\n\n"
	+	"PANTALLA DE INICIO-MENU\n\n"
	+	"Configuración: Ajusta al horario de un país, informa cada cuantos minutos Actualizar la información Automáticamente y Restaura la Base de datos SOLO si Usted observa algún serio error en datos.\n\n"
	+	"Iniciar actualización Automática (para interrumpirla use esta misma opción).\n\n"
	+	"Esta es una versión beta del aplicativo y la información que contiene no es la definitiva. Reservados todos los derechos del autor, prohibida la reproducción total o parcial del aplicativo y contenidos por cualquier medio o procedimiento y con cualquier destino.\n\n" 
	+	"Los autores no serán responsables por error alguno o demora alguna del Contenido, o por acción que se haya realizado por haber confiado en él.\n\n"
	+	"Aviso legal en: www.acmefutbol.example";
	
	/**
	 * Twelve country names in alphabetical order with no time-zone variants. Alemania, Brasil,
	 * EEUU and España from countryNames do not appear here.
	 */
	public static String southAmericanCountries[] = {
		"Argentina",
		"Chile",
		"Colombia",
		"Ecuador",
		"El Salvador",
		"Guatemala",
		"Honduras",
		"México",
		"Nicaragua",
		"Paraguay",
		"Perú",
		"Uruguay"};
}
