/*
 * Holds one record of a server JSON response, which Gson maps field by field through the
 * @SerializedName keys; Asuntos wraps a list of these under the key "asuntos". Gson calls the
 * no-argument constructor and then writes the private fields by reflection, so fields with no
 * accessor are still filled. Only name has public accessors.
 */
package com.calsator.catapp.datamodel;

import com.google.gson.annotations.SerializedName;

public class Asunto {
    /**
     * These area values are ints here, while AsuntoInstrumento reads the keys velocidad, presion,
     * caudal, temp_hum and otras_areas as booleans, so a change in the server format has to be
     * handled in both classes.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("velocidad")
    private int velocidad;
    @SerializedName("presion")
    private int presion;
    @SerializedName("caudal")
    private int caudal;
    @SerializedName("temp_hum")
    private int tempHum;
    @SerializedName("electricidad")
    private int electricidad;
    @SerializedName("otras_areas")
    private int otrasAreas;
    @SerializedName("velocidad_ac")
    private int velocidadAC;
    @SerializedName("presion_ac")
    private int presionAC;
    @SerializedName("caudal_ac")
    private int caudalAC;
    @SerializedName("temp_hum_ac")
    private int tempHumAC;
    /**
     * Keys are matched literally, so this annotation must keep the exact spelling the server
     * sends. Renaming the Java field alone does not change the mapping.
     */
    @SerializedName("electricidd_ac")
    private int electricidadAC;
    @SerializedName("otras_areas_ac")
    private int otrasAreasAC;

    /**
     * A key absent from the JSON leaves its primitive at the default 0 or false, so a zero count
     * cannot be told apart from a missing one.
     */
    @SerializedName("en_curso")
    private int enCurso;
    @SerializedName("en_curso_velocidad")
    private int enCursoVelocidad;
    @SerializedName("en_curso_presion")
    private int enCursoPresion;
    @SerializedName("en_curso_caudal")
    private int enCursoCaudal;
    @SerializedName("en_curso_temp_hum")
    private int enCursoTempHum;
    @SerializedName("en_curso_electricidd")
    private int enCursoElectricidad;
    @SerializedName("en_curso_otras_areas")
    private int enCursoOtrasAreas;

    @SerializedName("incidencia_resueltas")
    private int incidenciaResuelta;
    @SerializedName("tipo_asunto")
    private int tipoAsunto;
    @SerializedName("s_ref")
    private int sRef;

    @SerializedName("atencion")
    private String atencion;
    @SerializedName("numero_asunto")
    private String numeroAsunto;
    @SerializedName("tipo")
    private int tipo;
    @SerializedName("contador")
    private int contador;
    @SerializedName("ejercicio")
    private int ejercicio;
    @SerializedName("numero")
    private int numero;
    @SerializedName("cumplir_plazo")
    private boolean cumplirPlazo;
    @SerializedName("urgente")
    private boolean urgente;
    @SerializedName("observaciones")
    private String observaciones;
    @SerializedName("in_situ")
    private boolean inSitu;
    @SerializedName("incidencia")
    private boolean incidencia;

    /**
     * Dates arrive and stay as raw strings, with no parsing or format check in this class.
     */
    @SerializedName("fecha_entrada")
    private String fechaEntrada;
    @SerializedName("estados_asunto")
    private int estadoAsunto;
    @SerializedName("asuntohojatra")
    private int asuntoHojaTrabajo;
    @SerializedName("incidencia_hoja_trabajo")
    private int incidenciaHojaTrabajo;
    @SerializedName("motivos_de_rechazo")
    private int motivosRechazo;
    @SerializedName("contacto")
    private int contacto;
    @SerializedName("nfecha_prevista")
    private String fechaPrevista;

    @SerializedName("ent_m")
    private int entM;
    @SerializedName("ent_m_certificado")
    private String entMCertificado;

    public Asunto() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
